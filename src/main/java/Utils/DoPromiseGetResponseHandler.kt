/*
 * Handles a Fuel JSON response by settling a Kovenant deferred and logging the exchange through
 * UtilsClass.writeLogs. On success, responseType decides whether the deferred resolves with the
 * JSON as an array or as an object. On failure, it rejects with the error's response. An exception
 * during handling rejects with the raw response unless the promise has already settled.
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

internal class DoPromiseGetResponseHandler(val uc: UtilsClass, val responseType: String, val deferred: Deferred<Any, Response>, val activity: FragmentActivity, val url: String, val fileName: String) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {

    override fun invoke(request: Request, res: Response, result: Result<FuelJson, FuelError>) {
        try {
            val (json, error) = result
            if (error == null) {
                when (responseType) {
                    "array" -> deferred.resolve(json!!.array())
                    "obj" -> deferred.resolve(json!!.obj())
                }
                // Success logging runs on the calling thread, while both failure paths log through
                // uc.doAsync.
                UtilsClass.writeLogs(activity, url, fileName, res)
            } else {
                // Failed requests reject with the server response
                deferred.reject(error.response)
                uc.doAsync {
                    UtilsClass.writeLogs(activity, url, fileName, res, isError = true)
                }
            }
        } catch (e: Exception) {
            // The isDone check stops a second settle when resolve or reject already ran before the
            // exception, for example when writeLogs throws after a resolve.
            if (!deferred.promise.isDone()) deferred.reject(res)
            uc.doAsync {
                UtilsClass.writeLogs(activity, url, fileName, res, isError = false, exception = e)
            }
        }
    }

}
