package com.valnovia.a360daycareteacherapp

import Utils.UtilsClass

import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kittinunf.fuel.core.Response
import com.wang.avi.AVLoadingIndicatorView

import org.jetbrains.anko.doAsync

/**
 * Stops both spinners for a failed list request and then shows an error dialog built from the
 * response. A failed load-more page is asked for again by the next scroll.
 */
class AbsenceErrorRunnable(private val fragment: AbsenceFragment,private val response: Response, private val loadMoreData : Boolean) : Runnable {



    override fun run() {
        fragment.isLoading = false
        if (loadMoreData) fragment.pageNumber -= 1
        if (fragment.view == null) return
        fragment.requireView().findViewById<AVLoadingIndicatorView?>(R.id.pb_absenceStudentIndicator)?.hide()
        fragment.requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =false

        // The dialog is built inside a doAsync block; it gets the activity and the raw response.
        fragment.doAsync {
            UtilsClass.showErrorDialog(response, fragment.activity as AppCompatActivity)
        }
    }


}
