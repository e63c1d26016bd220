/*
 * Fuel hands this handler the request, its response and a Result of either parsed JSON or a
 * FuelError, and the handler settles the Kovenant Deferred given at construction. Unlike the body
 * and form handlers, failures are logged with request.parameters, the parameter pairs attached to
 * the Fuel request, rather than a body the caller supplies.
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

// Resolves the deferred with the parsed response and logs the call; failures are logged with the request parameters.
internal class DoPromisePutUploadResponseHandler(val utilsClass: UtilsClass, private val responseType: String, private val deferred: Deferred<Any, Response>,
                                          private val activity: FragmentActivity?, private val url: String, val fileName: String): Function3<Request, Response, Result<FuelJson, FuelError>, Unit> {

    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            val (json, error) = result

            if (error == null) {
                // This when has no else branch, so a responseType outside obj, none and array
                // settles nothing, and only the success log is written.
                when (responseType) {
                    "obj" -> {
                        deferred.resolve(json!!.obj())
                    }
                    "none" -> deferred.resolve(JSONObject())
                    "array" -> {
                        deferred.resolve(json!!.array())
                    }
                }
                // If this synchronous log throws after the resolve, the catch sees isDone as true
                // and only logs, with the exception attached.
                UtilsClass.writeLogs(activity, url, fileName, response)
            } else {
                deferred.reject(error.response)
                utilsClass.doAsync {
                    UtilsClass.writeLogs(activity, url, fileName, response, true, request.parameters)
                }
            }
        }
        catch (exception: Exception) {
            // If obj() or array() throws, the deferred is rejected with the response here.
            if (!deferred.promise.isDone()) deferred.reject(response)
            utilsClass.doAsync {
                UtilsClass.writeLogs(activity, url, fileName, response, false, request.parameters, exception)
            }
        }
    }

}
