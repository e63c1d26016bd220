package Utils

import com.github.kittinunf.fuel.core.Response

import org.jetbrains.anko.AnkoAsyncContext

/**
 * Class to Write the Error Log of the Task Statuses Request in Background.
 * @property handler [TaskStatusesResultHandler]
 * @property response Object to [Response].
 * @constructor Sets All Properties.
 */
internal class TaskStatusesErrorLogTask constructor(private val handler: TaskStatusesResultHandler,
                                                    private val response:Response):
        ((AnkoAsyncContext<UtilsClass>) -> Unit){

    /**
     * Invoke Method to Handle Background Operation.
     * @param ctx Object to [AnkoAsyncContext].
     */
    override operator fun invoke(ctx:AnkoAsyncContext<UtilsClass>){
        // Runs on the doAsync executor, so the log write stays off the thread that delivered the
        // response. The flag is true here and false in the exception task.
        UtilsClass.writeLogs(handler.activity, handler.url, handler.fileName, response, true)
    }
}
