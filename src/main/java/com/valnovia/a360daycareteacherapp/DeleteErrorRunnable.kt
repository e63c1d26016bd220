/*
 * Runs on the UI thread when a delete fails. It stops both spinners and shows an error dialog
 * built from the response, passing along the list's empty-state layout. It leaves pageNumber and
 * isLoading alone, since no page was requested, and does nothing if the view is gone.
 */
package com.valnovia.a360daycareteacherapp

import Utils.UtilsClass

import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kittinunf.fuel.core.Response
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView

import org.jetbrains.anko.doAsync

class DeleteErrorRunnable(private val fragment: AbsenceFragment, private val response: Response) : Runnable {



    override fun run() {
        if (fragment.view == null) return
        fragment.requireView().findViewById<AVLoadingIndicatorView?>(R.id.pb_absenceStudentIndicator)?.hide()
        fragment.requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =false

        fragment.doAsync {
            UtilsClass.showErrorDialog(response, fragment.activity as AppCompatActivity, fragment.requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState))
        }
    }


}
