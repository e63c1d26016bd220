/*
 * After a delete succeeds, shows a toast, starts the refresh spinner and reloads the list from
 * page 1, keeping the current filters; it does nothing if the view is gone.
 */
package com.valnovia.a360daycareteacherapp

import android.view.View
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class DeleteSuccessRunnable(private val fragment: AbsenceFragment) : Runnable {



    override fun run() {
        if (fragment.view == null) return
         Toast.makeText(fragment.activity, fragment.getString(R.string.notificationDeletedSuccessfully), Toast.LENGTH_LONG).show()

        fragment.requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = true

        fragment.clearValues()
        fragment.getAllMyAbsenceStudent()


    }


}
