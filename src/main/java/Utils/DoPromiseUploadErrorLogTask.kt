/*
 * Background log task used by DoPromiseUploadResponseHandler when the Fuel result carries an
 * error.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class DoPromiseUploadErrorLogTask(
    private val owner: DoPromiseUploadResponseHandler,
    private val response: Response
) : Function1<AnkoAsyncContext<UtilsClass>, Unit> {

    override fun invoke(context: AnkoAsyncContext<UtilsClass>) {
        // Passes only five arguments, sending no parameters or body.
        UtilsClass.writeLogs(
            owner.activity,
            owner.url,
            owner.fileName,
            response,
            true
        )
    }
}
