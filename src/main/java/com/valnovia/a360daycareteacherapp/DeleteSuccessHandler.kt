/*
 * Ignores the delete response body and posts DeleteSuccessRunnable to the UI thread.
 */
package com.valnovia.a360daycareteacherapp

class DeleteSuccessHandler (private val fragment: AbsenceFragment) :(Any?) -> Unit {

    override fun invoke(response: Any?) {
        fragment.activity?.runOnUiThread(DeleteSuccessRunnable(fragment))
    }

}
