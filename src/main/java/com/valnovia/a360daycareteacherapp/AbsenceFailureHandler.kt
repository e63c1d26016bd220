/*
 * Failure callback for list loads: posts AbsenceErrorRunnable with the response and the load-more
 * flag to the UI thread.
 */
package com.valnovia.a360daycareteacherapp

import com.github.kittinunf.fuel.core.Response

class AbsenceFailureHandler (private val fragment: AbsenceFragment, private val loadMoreData : Boolean) : (Response) -> Unit {

    override  fun invoke(response: Response) {
        fragment.activity?.runOnUiThread(AbsenceErrorRunnable(fragment, response, loadMoreData))
    }

}
