/*
 * Fuel calls this handler with the request, its response and a Result that holds either parsed
 * JSON or a FuelError. The handler turns that into the outcome of a Kovenant Deferred whose
 * promise the caller holds. The responseType string picks how the JSON is unwrapped.
 * UtilsClass.writeLogs records every call, and on both failure paths the logging is pushed onto a
 * background task through utilsClass.doAsync.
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
internal class DoPromisePostBodyResponseHandler(val utilsClass: UtilsClass, private val responseType: String, private val deferred: Deferred<Any, Response>,
                                        private val activity: FragmentActivity?, private val url: String, val fileName: String,
                                        private val dataArray: ArrayList<*>, private val dataBodyString: String): Function3<Request, Response, Result<FuelJson, FuelError>, Unit> {

    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            // Result destructures into its value and its error, and only one of them is non-null,
            // so a null error means json holds the parsed body.
            val (json, error) = result

            if (error == null) {
                // A responseType other than obj, none or array matches no branch, so the deferred
                // stays pending while the call is still logged as a success.
                when (responseType) {
                    "obj" -> deferred.resolve(json!!.obj())
                    "none" -> deferred.resolve(JSONObject())
                    "array" -> deferred.resolve(json!!.array())
                }
                UtilsClass.writeLogs(activity, url, fileName,response)
            } else {
                deferred.reject(error.response)
                utilsClass.doAsync {
                    UtilsClass.writeLogs(activity, url, fileName,response, true, if(dataArray.isNotEmpty()) dataArray else dataBodyString)
                }
            }
        }
        catch (exception: Exception) {
            // Logged with false, not true; the deferred is rejected with the response.
            if (!deferred.promise.isDone()) deferred.reject(response)
            utilsClass.doAsync {
                UtilsClass.writeLogs(activity, url, fileName, response, false, if(dataArray.isNotEmpty()) dataArray else dataBodyString, exception)
            }
        }
    }

}
