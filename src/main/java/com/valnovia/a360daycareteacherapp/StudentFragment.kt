/*
 * Shows the students of one class in a refreshable grid. newInstance stores the class id in the
 * arguments, and onViewCreated reads it back, builds the grid layout manager and swipe listener,
 * and starts the first load; each pull to refresh repeats that load. UtilsClass().getAllStudents
 * takes three callbacks: success replaces the adapter and binds the list, while error and fail
 * only hide the loading indicator and stop the refresh spinner. onDestroy drops the adapter,
 * layout manager and class id.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.StudentAdapter
import CustomComponent.CustomRecyclerView
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.wang.avi.AVLoadingIndicatorView

class StudentFragment : Fragment() {
    /**
     * Null after onDestroy, and getAllStudents unwraps it with !!, so loads may only start between
     * onViewCreated and onDestroy.
     */
    private var classesId: Int? = 0
    internal var adapter: StudentAdapter? = null
    private lateinit var globalVariableClass: GlobalVariableClass
    /**
     * Built once per view and reused on every refresh, so the column count stays fixed until the
     * view is recreated.
     */
    private var layoutManager: GridLayoutManager? = null

    companion object {
        fun newInstance(classId: Int?): StudentFragment {
            return StudentFragment().apply {
                arguments = Bundle().apply {
                    // The id is kept in the arguments, which survive the fragment's recreation,
                    // and read back into classesId in onViewCreated.
                    putInt("classId", classId ?: 0)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter = null
        layoutManager = null
        classesId = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.student_fragment_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setHasOptionsMenu(false)
        // Reads 0 if the key is absent, and null only when the fragment has no arguments at all.
        classesId = arguments?.getInt("classId", 0)

        //Get Recycler View parameters
        val gridNumber: Int = UtilsClass.getColumnNumber(activity!!, 120)
        layoutManager = GridLayoutManager(activity, gridNumber)

        val swipeRefreshLayout = requireView().findViewById<View>(R.id.studentRecyclerViewLayout)
            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)

        swipeRefreshLayout?.setOnRefreshListener {
            getAllStudents()
        }

        // Context.getColor(int) exists only from API 23, so older devices get a fixed colour
        // string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            swipeRefreshLayout?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
        } else {
            swipeRefreshLayout?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }

        // Must be assigned before the first getAllStudents call, since this lateinit field is
        // passed straight into it.
        globalVariableClass = (activity!!.application as GlobalVariableClass)
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_studentIndicator)?.show()
        getAllStudents()
    }

    private fun getAllStudents() {
        UtilsClass().getAllStudents(classesId!!, globalVariableClass, activity!!, "StudentFragment", false,
            {students ->

                // View updates are posted to the UI thread because the callback may arrive on
                // another thread. The adapter is built there too, once the view is known to be
                // still shown.
                activity?.runOnUiThread {
                    // Once the view is destroyed, view is null and requireView() would throw, so
                    // the update is dropped.
                    if (view == null) return@runOnUiThread
                    adapter = StudentAdapter(students, globalVariableClass, activity!!)

                    //Schedule animation for recyclerViews
                    requireView().findViewById<View>(R.id.studentRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.scheduleLayoutAnimation()

                    requireView().findViewById<View>(R.id.studentRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.layoutManager = layoutManager
                    requireView().findViewById<View>(R.id.studentRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter = adapter
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_studentIndicator)?.hide()
                    // Clears the spinner after a swipe refresh; on the first load it was never
                    // started, so this has no visible effect.
                    requireView().findViewById<View>(R.id.studentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setRefreshing(false)

                }
            },
            { // error
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_studentIndicator)?.hide()
                    requireView().findViewById<View>(R.id.studentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setRefreshing(false)
                }
            },
            { // fail function
                // Unlike the other two callbacks, this one is not posted with runOnUiThread, and
                // its labelled return ends only this lambda.
                if (view == null) return@getAllStudents
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_studentIndicator)?.hide()
                requireView().findViewById<View>(R.id.studentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setRefreshing(false)
            })
    }
}
