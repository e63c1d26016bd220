package Utils

import com.github.kittinunf.fuel.core.Response

import org.jetbrains.anko.AnkoAsyncContext

/**
 * Class to Write the Error Log of the Update Statuses Request in Background.
 * @property handler [UpdateStatusesResultHandler]
 * @property response Object to [Response].
 * @constructor Sets All Properties.
 */
internal class UpdateStatusesErrorLogTask constructor(private val handler: UpdateStatusesResultHandler,
                                                      private val response:Response):
        ((AnkoAsyncContext<UtilsClass>) -> Unit){

    /**
     * Invoke Method to Handle Background Operation.
     * @param ctx Object to [AnkoAsyncContext].
     */
    override operator fun invoke(ctx:AnkoAsyncContext<UtilsClass>){
        // The posted statusPostData is included, so the log shows the payload alongside the failed
        // response. The flag is true here, matching the task statuses error log.
        UtilsClass.writeLogs(handler.activity, handler.url, handler.fileName, response, true, handler.statusPostData)
    }
}
