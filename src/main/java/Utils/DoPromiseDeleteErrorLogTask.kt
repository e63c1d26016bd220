/*
 * Background log task that DoPromiseDeleteResponseHandler hands to doAsync when the Fuel result
 * carries an error.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class DoPromiseDeleteErrorLogTask(
    private val owner: DoPromiseDeleteResponseHandler,
    private val response: Response,
    private val request: Request
) : Function1<AnkoAsyncContext<UtilsClass>, Unit> {

    override fun invoke(context: AnkoAsyncContext<UtilsClass>) {
        // Passes true where the exception task passes false, and logs the request parameters
        // instead of a body.
        UtilsClass.writeLogs(
            owner.activity,
            owner.url,
            owner.fileName,
            response,
            true,
            request.parameters
        )
    }
}
