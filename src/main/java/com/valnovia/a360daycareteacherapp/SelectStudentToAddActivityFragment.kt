/*
 * Loads the children of one group from the server into a grid where the teacher ticks students,
 * then opens the add-activity screen with the ticked ids. onViewCreated does its setup once and
 * calls getAllStudent, and swipe-to-refresh calls it again. Each load rebuilds dataForGrid and a
 * new SelectStudentAdapter, so a list position means the same student in both. The apply menu item
 * reads the adapter's checked positions against dataForGrid. The inflated view and the load
 * survive the view being recreated, and onDetach drops them.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.SelectStudentAdapter
import CustomComponent.CustomRecyclerView
import Models.StudentsModel
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONArray

class SelectStudentToAddActivityFragment : Fragment() {

    lateinit var globalVariableClass : GlobalVariableClass
    private var viewFragment: View?  = null
    /**
     * False until the first onViewCreated runs its setup, so setup happens once per kept view;
     * onDetach sets it to null.
     */
    private var viewCreated: Boolean? = false
    private var adapter: SelectStudentAdapter? = null
    var layoutManager: GridLayoutManager? = null
    /**
     * Indexed by adapter position; apply looks up a checked position here to find its studentId.
     */
    var dataForGrid : ArrayList<StudentsModel>? = ArrayList()
    /**
     * Reused on every apply and passed in the navigation bundle.
     */
    private var studentIds : ArrayList<Int>? = ArrayList()

    /**
     * Drops the adapter, the kept view and both lists; with viewFragment null, callbacks from
     * getAllStudent that arrive later skip their view updates.
     */
    override fun onDetach() {
        super.onDetach()
        adapter?.clearValues()
        adapter = null
        layoutManager = null
        viewFragment = null
        viewCreated = null
        dataForGrid?.forEach { }
        dataForGrid?.clear()
        dataForGrid = null
        studentIds?.forEach { }
        studentIds?.clear()
        studentIds = null
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Returns the view inflated the first time when the fragment's view is created again, so
        // the loaded grid and its ticks are shown as they were.
        if (viewFragment == null) {
            viewFragment = inflater.inflate(R.layout.select_student_to_add_activity_fragment_layout, container, false)
            return viewFragment!!
        }
        else
            return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // onViewCreated also runs for the kept view; without this guard every return would reload
        // the list and attach listeners again.
        if (!viewCreated!!) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(true)
            val mainActivity = requireActivity()
            // Stored and only attached to the recycler after the data arrives.
            val columnsNum = UtilsClass.getColumnNumber(mainActivity)
            layoutManager = GridLayoutManager(mainActivity, columnsNum)

            val swipeRefreshLayout = requireView().findViewById<View>(R.id.selectStudentRecyclerViewLayout)
                .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
            swipeRefreshLayout.setOnRefreshListener {
                getAllStudent()
            }

            // Context.getColor(int) exists from API 23, so older devices use a fixed colour
            // string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requireView().findViewById<View>(R.id.selectStudentRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                    ?.setColorSchemeColors(requireActivity().getColor(R.color.colorPrimary))
            else
                requireView().findViewById<View>(R.id.selectStudentRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                    ?.setColorSchemeColors(Color.parseColor("#5C77C5"))

            // Must be set before getAllStudent, which reads userToken from it.
            globalVariableClass = (activity?.application as GlobalVariableClass)
            getAllStudent()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.toolbar_menu_header_apply,menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        var isConsumed = true
        when (item.itemId) {
            R.id.apply -> {
                // No list loaded yet counts as nothing selected.
                if (adapter?.isItemsSelected() == true) {

                    // Collect the ids of the students the adapter recorded as ticked, on screen or
                    // not, in place of those of an earlier apply
                    studentIds?.clear()
                    // The bound is the item count of the adapter attached to the recycler, which
                    // is this same adapter; it throws if the recycler or adapter is missing.
                    // Example: three students with positions 0 and 2 ticked gives studentIds [id
                    // of 0, id of 2].
                    for (i in 0 until (requireView().findViewById<View>(R.id.selectStudentRecyclerViewLayout)
                        ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter?.itemCount
                        ?: throw NullPointerException())) {

                        if (adapter!!.isChecked(i)) {
                            studentIds?.add(dataForGrid?.get(i)?.studentId ?: throw NullPointerException())
                        }
                    }

                    activity?.let {
                        // activityId, activityFields and activityTypeId are passed on unchanged
                        // from this fragment's own arguments.
                        it.findNavController(R.id.fl_mainFragmentView)?.navigate(R.id.nav_to_add_activity, bundleOf("activityId" to arguments?.getString("activityId"),
                            "activityFields" to arguments?.getString("activityFields"),
                            "studentIds" to studentIds, "activityTypeId" to arguments?.getString("activityTypeId")))
                    }

                }
                else{
                    Toast.makeText(activity, getString(R.string.noStudentSelected), Toast.LENGTH_SHORT).show()
                }

            }
            else -> {
                // Any other item goes to the default handling, whose result is returned.
                isConsumed = super.onOptionsItemSelected(item)
            }
        }
        return isConsumed
    }

    /**
     * Requests the children of the group in the classId argument, sending the user token. A
     * missing classId key gives an empty group_id, while null arguments throw.
     */
    private fun getAllStudent(){

        val uc = UtilsClass()
        val map = mapOf("token" to globalVariableClass.userToken)
        uc.doPromise(activity!!, map,"AddAbsenceStudentFragment" ,"https://app.kids-portal.example/api/teachers/children?group_id=${arguments?.getString("classId","") ?: throw NullPointerException()}", responseType = "array").success {


            try {
                // A new list and adapter on each load, so a refresh clears all ticks.
                dataForGrid = ArrayList()
                for (i in 0 until (it as JSONArray).length()) {

                    // id comes from the element itself, name, image and gender from its attributes
                    // object; missing values become 0 or "", and a missing attributes object gives
                    // nulls.
                    val attributes = it.optJSONObject(i).optJSONObject("attributes")

                    dataForGrid?.add(StudentsModel(it.optJSONObject(i).optInt("id", 0),
                        attributes?.optString("name", ""),
                        attributes?.optString("image", ""),
                        attributes?.optString("gender", "")))
                }

                // Built on the thread running the callback; it is attached to the recycler only
                // inside the posted block.
                adapter = SelectStudentAdapter(dataForGrid, globalVariableClass, activity!!)

                // View changes are posted to the main thread whichever thread delivers the
                // callback. They go to the kept view, which shows again when the user comes back.
                activity?.runOnUiThread {
                    // A response that arrives after onDetach leaves the views alone.
                    if (viewFragment == null) return@runOnUiThread
                    // Scheduled before the adapter is attached so the new items animate in.
                    viewFragment!!.findViewById<View>(R.id.selectStudentRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.scheduleLayoutAnimation()
                    viewFragment!!.findViewById<View>(R.id.selectStudentRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.layoutManager = layoutManager
                    viewFragment!!.findViewById<View>(R.id.selectStudentRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter = adapter
                    // Hides the first-load indicator and stops the refresh spinner; the error
                    // paths do the same.
                    viewFragment!!.findViewById<AVLoadingIndicatorView>(R.id.pb_selectStudentIndicator)?.visibility = View.GONE
                    viewFragment!!.findViewById<View>(R.id.selectStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                }
            }
            catch (e: Exception) {

                activity?.runOnUiThread {
                    if (viewFragment == null) return@runOnUiThread
                    viewFragment!!.findViewById<AVLoadingIndicatorView>(R.id.pb_selectStudentIndicator)?.visibility = View.GONE
                    viewFragment!!.findViewById<View>(R.id.selectStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                }
                // On a parse error the grid keeps whatever adapter it had before.
                UtilsClass.writeLogs(activity, "", "StudentFragment", null, false, null, e)
            }

        }.fail { response ->
            activity?.runOnUiThread {
                // On request failure the spinners stop the same way, and the failed response is
                // handed to showErrorDialog.
                if (viewFragment == null) return@runOnUiThread
                viewFragment!!.findViewById<AVLoadingIndicatorView>(R.id.pb_selectStudentIndicator)?.visibility = View.GONE
                viewFragment!!.findViewById<View>(R.id.selectStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                doAsync {
                    UtilsClass.showErrorDialog(response, activity as AppCompatActivity)
                }
            }
        }

    }
}
