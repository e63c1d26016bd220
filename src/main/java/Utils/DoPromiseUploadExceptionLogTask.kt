/*
 * Background log task used by DoPromiseUploadResponseHandler when handling the response throws.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class DoPromiseUploadExceptionLogTask(
    private val owner: DoPromiseUploadResponseHandler,
    private val response: Response,
    private val e: Exception
) : Function1<AnkoAsyncContext<UtilsClass>, Unit> {

    override fun invoke(context: AnkoAsyncContext<UtilsClass>) {
        // The named exception argument skips the payload parameter, so writeLogs must supply a
        // default for it.
        UtilsClass.writeLogs(
            owner.activity,
            owner.url,
            owner.fileName,
            response,
            false,
            exception = e
        )
    }
}
