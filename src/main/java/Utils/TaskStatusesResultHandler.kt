package Utils

import androidx.fragment.app.FragmentActivity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result

import nl.komponents.kovenant.Deferred

import org.jetbrains.anko.doAsync
import org.json.JSONArray

/**
 * Class to Handle Data Result Implementation After Background Operation.
 * @property utilsClass Instance to [UtilsClass].
 * @property deferred Object to [Deferred].
 * @property activity Instance of Activity.
 * @property url URL of the Request.
 * @property fileName Name of File to Log Message.
 * @constructor Sets All Properties.
 */
internal class TaskStatusesResultHandler constructor(private val utilsClass: UtilsClass,
                                                     private val deferred: Deferred<JSONArray, Response>,
                                                     val activity: FragmentActivity,
                                                     val url: String,
                                                     val fileName: String):
        ((Request, Response, Result<FuelJson, FuelError>) -> Unit){

    /**
     * Invoke Operator to Handle [Request] [Response] and [Result] of Response Data.
     * @param request Request Object.
     * @param response Response Object to the Request.
     * @param result Result Object of Request.
     */
    override operator fun invoke(request: Request,
                                  response: Response,
                                  result: Result<FuelJson, FuelError>) {
        try {
            // Result destructures into (value, error), and exactly one of the two is non-null.
            val(json,e) = result
            if(e == null){
                // array() throws unless the body is a JSON array, and a null json fails the !!.
                // Both land in the catch, which rejects the deferred with the response.
                val array = json?.array()
                deferred.resolve(array!!)
                // The success log is written on the calling thread, unlike both failure logs.
                UtilsClass.writeLogs(activity, url, fileName, response)
            }else{
                // Rejects with the HTTP response carried by the FuelError, not with the error
                // itself.
                deferred.reject(e.response)
                utilsClass.doAsync (task = TaskStatusesErrorLogTask(this,response))
            }
        }catch(e:Exception){
            // Covers failures while parsing, resolving or logging success.
            if (!deferred.promise.isDone()) deferred.reject(response)
            utilsClass.doAsync(task = TaskStatusesExceptionLogTask(this,response, e))
        }
    }
}
