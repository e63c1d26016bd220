package Utils

import com.github.kittinunf.fuel.core.Response

import org.jetbrains.anko.AnkoAsyncContext

/**
 * Class to Write the Exception Log of the Task Statuses Request in Background.
 * @property handler [TaskStatusesResultHandler]
 * @property response Object to [Response].
 * @property e Object to Exception Message of the Error.
 * @constructor Sets All Properties.
 */
internal class TaskStatusesExceptionLogTask constructor(private val handler: TaskStatusesResultHandler,
                                                        private val response:Response,
                                                        private val e: Exception):
        ((AnkoAsyncContext<UtilsClass>) -> Unit){

    /**
     * Invoke Method to Handle Background Operation.
     * @param ctx Object to [AnkoAsyncContext].
     */
    override operator fun invoke(ctx:AnkoAsyncContext<UtilsClass>){
        // Same log call as the error task, but with the flag false and the caught exception
        // appended, so the log records what was thrown while the result was being handled.
        UtilsClass.writeLogs(handler.activity, handler.url, handler.fileName, response, false, exception = e)
    }
}
