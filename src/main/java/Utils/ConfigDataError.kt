package Utils

import com.github.kittinunf.fuel.core.Response

/**
 * Class to Handle Config Request Error Implementation.
 * @property onError Function to Notify Result Error of the Request.
 * @constructor Sets [onError] Function.
 */
internal class ConfigDataError constructor(private val onError: (it:Response) -> Unit):
        ((Response) -> Unit){

    /**
     * Invoke Function to Handle Request Error State Using [response] Parameter.
     * @param response Object to Response Error Message of the Request.
     */
    override operator fun invoke(response:Response){
        // Forwards the failed response to onError unchanged; nothing is logged or retried here.
        onError(response)
    }
}
