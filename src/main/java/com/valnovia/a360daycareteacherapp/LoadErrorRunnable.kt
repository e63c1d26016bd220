package com.valnovia.a360daycareteacherapp

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.wang.avi.AVLoadingIndicatorView

/**
 * Used when a response cannot be parsed; it stops both spinners and shows no message. A load-more
 * page that could not be read is asked for again by the next scroll.
 */
class LoadErrorRunnable(private val fragment: AbsenceFragment, private val loadMoreData : Boolean) :  Runnable {

    override fun run() {
        fragment.isLoading = false
        if (loadMoreData) fragment.pageNumber -= 1
        if (fragment.view == null) return
        fragment.requireView().findViewById<AVLoadingIndicatorView?>(R.id.pb_absenceStudentIndicator)?.hide()
        fragment.requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =false
    }

}
