/*
 * Failure callback for deletes; posts DeleteErrorRunnable with the response to the UI thread.
 */
package com.valnovia.a360daycareteacherapp

import com.github.kittinunf.fuel.core.Response

class DeleteFailureHandler (private val fragment: AbsenceFragment) : (Response) -> Unit {

    override  fun invoke(response: Response) {
        fragment.activity?.runOnUiThread(DeleteErrorRunnable(fragment, response))
    }

}
