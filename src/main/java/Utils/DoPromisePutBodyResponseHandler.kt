/*
 * Settles a Kovenant promise from a Fuel JSON response to a PUT with a body, then logs the call.
 * The sent payload stays on the handler as dataArray and dataBodyString, so the error and
 * exception log tasks can read it back later through doAsync. Success logs at once on the calling
 * thread.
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

/**
 * Settles [deferred] from a Fuel JSON response according to [responseType] and logs the call.
 */
internal class DoPromisePutBodyResponseHandler(
    val uc: UtilsClass,
    val responseType: String,
    val deferred: Deferred<Any, Response>,
    val activity: FragmentActivity,
    val url: String,
    val fileName: String,
    val dataArray: ArrayList<*>,
    val dataBodyString: String
) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {

    /**
     * Fuel response handler. Errors reject the promise, and exceptions reject the promise with
     * the response and are logged, never rethrown.
     */
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            val (json, e) = result
            if (e == null) {
                // Only obj, none and array resolve the promise. json!! throws if the value is
                // null, which lands in the catch, and the catch rejects with response.
                when (responseType) {
                    "obj" ->
                        deferred.resolve(json!!.obj())
                    "none" ->
                        deferred.resolve(JSONObject())
                    "array" ->
                        deferred.resolve(json!!.array())
                }

                UtilsClass.writeLogs(activity, url, fileName, response)
            } else {
                // Rejects with the FuelError's own response, while the log task receives the
                // handler's response argument.
                deferred.reject(e.response)

                uc.doAsync(task = DoPromisePutBodyErrorLogTask(this, response))
            }
        } catch (e: Exception) {
            if (!deferred.promise.isDone()) deferred.reject(response)
            uc.doAsync(task = DoPromisePutBodyExceptionLogTask(this, response, e))
        }
    }
}
