/*
 * Background log task used by DoPromisePutBodyResponseHandler when handling the response throws,
 * forwarding the caught exception to writeLogs.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class DoPromisePutBodyExceptionLogTask(
    private val owner: DoPromisePutBodyResponseHandler,
    private val response: Response,
    private val e: Exception
) : Function1<AnkoAsyncContext<UtilsClass>, Unit> {

    override fun invoke(context: AnkoAsyncContext<UtilsClass>) {
        // Passes false where the error task passes true, and makes the same
        // dataArray-or-dataBodyString choice.
        UtilsClass.writeLogs(
            owner.activity,
            owner.url,
            owner.fileName,
            response,
            false,
            if (owner.dataArray.isNotEmpty()) owner.dataArray else owner.dataBodyString,
            e
        )
    }
}
