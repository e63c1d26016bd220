package com.valnovia.a360daycareteacherapp

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.wang.avi.AVLoadingIndicatorView

/**
 * Used when a response cannot be parsed; it stops both spinners and shows no message.
 */
class LoadErrorRunnable(private val fragment: AbsenceFragment) :  Runnable {

    override fun run() {
        fragment.requireView().findViewById<AVLoadingIndicatorView?>(R.id.pb_absenceStudentIndicator)?.hide()
        fragment.requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =false
    }

}
