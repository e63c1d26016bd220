/*
 * Background log task used by DoPromisePutFormResponseHandler when the Fuel result carries an
 * error.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class DoPromisePutFormErrorLogTask(
    private val owner: DoPromisePutFormResponseHandler,
    private val response: Response
) : Function1<AnkoAsyncContext<UtilsClass>, Unit> {

    override fun invoke(context: AnkoAsyncContext<UtilsClass>) {
        // Passes true and logs dataArray if it holds any element, else dataBodyString, so an empty
        // list falls back to the string.
        UtilsClass.writeLogs(
            owner.activity,
            owner.url,
            owner.fileName,
            response,
            true,
            if (owner.dataArray.isNotEmpty()) owner.dataArray else owner.dataBodyString
        )
    }
}
