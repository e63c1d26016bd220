/*
 * Fuel passes this handler the request, its response and a Result of either parsed JSON or a
 * FuelError, and the handler settles a Kovenant Deferred from it. Success logging runs on the
 * calling thread, while both failure paths hand logging to utilsClass.doAsync to run in the
 * background. The body recorded on failure is the list when it has entries and the raw string
 * otherwise.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync
import org.json.JSONObject

// Resolves the deferred with the parsed response and logs the call; failures are logged with the sent body.
internal class DoPromisePostFormResponseHandler(val utilsClass: UtilsClass, private val responseType: String, private val deferred: Deferred<Any, Response>,
                                 private val activity: FragmentActivity?, private val url: String, val fileName: String,
                                 private val dataArray: ArrayList<*>, private val dataBodyString: String): Function3<Request, Response, Result<FuelJson, FuelError>, Unit> {

    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            val(json, error) = result

            if (error == null) {
                when (responseType) {
                    "obj" -> deferred.resolve(json!!.obj())
                    "none" -> deferred.resolve(JSONObject())
                    "array" -> deferred.resolve(json!!.array())
                }
                // This log runs synchronously after the resolve; if writeLogs throws here, the
                // catch finds the promise already done, skips the reject and logs again with the
                // exception.
                UtilsClass.writeLogs(activity, url, fileName,response)
            } else {
                // The rejection carries the response held by the FuelError, while the log below
                // records the callback's own response argument.
                deferred.reject(error.response)
                utilsClass.doAsync {
                    UtilsClass.writeLogs(activity, url, fileName,response, true, if(dataArray.isNotEmpty()) dataArray else dataBodyString)
                }
            }
        }
        catch (exception: Exception) {
            // A throw from obj(), array() or logging ends here; a deferred not yet settled is rejected
            // with the response.
            if (!deferred.promise.isDone()) deferred.reject(response)
            utilsClass.doAsync {
                UtilsClass.writeLogs(activity, url, fileName,response, false, if(dataArray.isNotEmpty()) dataArray else dataBodyString, exception)
            }
        }
    }

}
