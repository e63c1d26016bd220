package Utils

import com.github.kittinunf.fuel.core.Response

import org.jetbrains.anko.AnkoAsyncContext

/**
 * Class to Write the Exception Log of the Update Statuses Request in Background.
 * @property handler [UpdateStatusesResultHandler]
 * @property response Object to [Response].
 * @property e Object to Exception Message of the Error.
 * @constructor Sets All Properties.
 */
internal class UpdateStatusesExceptionLogTask constructor(private val handler: UpdateStatusesResultHandler,
                                                          private val response:Response,
                                                          private val e: Exception):
        ((AnkoAsyncContext<UtilsClass>) -> Unit){

    /**
     * Invoke Method to Handle Background Operation.
     * @param ctx Object to [AnkoAsyncContext].
     */
    override operator fun invoke(ctx:AnkoAsyncContext<UtilsClass>){
        // Same call as the error task, but with the flag false and the caught exception added
        // after the posted data, so the log pairs what was sent with what was thrown.
        UtilsClass.writeLogs(handler.activity, handler.url, handler.fileName, response, false, handler.statusPostData, e)
    }
}
