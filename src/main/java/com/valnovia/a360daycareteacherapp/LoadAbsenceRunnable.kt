/*
 * A first page replaces dataForGrid and gets a fresh adapter and layout manager, with both
 * spinners stopped. A load-more page is appended and only the existing adapter is notified.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.AbsenceAdapter
import CustomComponent.CustomRecyclerView
import Models.StudentsModel

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.wang.avi.AVLoadingIndicatorView

/**
 * Runs on the UI thread once a page has been parsed into rows, and puts them into dataForGrid.
 */
class LoadAbsenceRunnable(private val fragment: AbsenceFragment, private val loadMoreData : Boolean, private val isLastPage : Boolean, private val rows : ArrayList<StudentsModel>) : Runnable {

    override fun run() {
        fragment.isLoading = false
        if (!loadMoreData) {
            // dataForGrid is updated before the view check, so the rows stay in step with
            // pageNumber even when the view is gone.
            fragment.dataForGrid.clear()
        }
        fragment.dataForGrid.addAll(rows)
        if (fragment.view == null) return

        //set list if first time
        if (loadMoreData) {

            //if load more here
            fragment.adapter?.notifyDataSetChanged()


        } else {
            // Queues the layout animation for the rows the new adapter is about to lay out.
            fragment.requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.scheduleLayoutAnimation()
            fragment.requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.layoutManager = fragment.layoutManager
            // A new adapter for each first page, given isLastPage and ShowDeleteDialogAction,
            // whose Int argument is used as the id of the absence to delete.
            fragment.adapter = AbsenceAdapter(fragment.dataForGrid, fragment.globalVariableClass, fragment.activity!!, isLastPage, ShowDeleteDialogAction(fragment))
            fragment.requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter = fragment.adapter
            //hide progress and refresh
            fragment.requireView().findViewById<AVLoadingIndicatorView?>(R.id.pb_absenceStudentIndicator)?.hide()
            fragment.requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =false



        }


    }


}
