/*
 * Background log task that DoPromiseDeleteResponseHandler hands to doAsync when its own handling
 * throws, so the caught exception reaches writeLogs.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class DoPromiseDeleteExceptionLogTask(
    private val owner: DoPromiseDeleteResponseHandler,
    private val response: Response,
    private val request: Request,
    private val e: Exception
) : Function1<AnkoAsyncContext<UtilsClass>, Unit> {

    override fun invoke(context: AnkoAsyncContext<UtilsClass>) {
        // Same call as the error task, except that it passes false in fifth place and appends the
        // exception last.
        UtilsClass.writeLogs(
            owner.activity,
            owner.url,
            owner.fileName,
            response,
            false,
            request.parameters,
            e
        )
    }
}
