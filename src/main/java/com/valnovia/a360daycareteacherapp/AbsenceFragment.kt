/*
 * Lists a class's absence records page by page and lets the teacher filter and delete them. Every
 * load goes through getAllMyAbsenceStudent, which builds the query from classesId, pageNumber and
 * the two filter strings. It hands the result to AbsenceResponseHandler or AbsenceFailureHandler,
 * which post runnables to the UI thread; those runnables update dataForGrid, the adapter,
 * pageNumber, isLoading and the spinners. A fresh load is preceded by clearValues, while scrolling
 * to the end raises pageNumber and asks for the next page. Deleting goes through a confirmation
 * dialog, onDeleteAbsence and the delete handlers, which reload from page 1.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.AbsenceAdapter
import CustomComponent.CustomRecyclerView
import Models.StudentsModel
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wang.avi.AVLoadingIndicatorView

class AbsenceFragment : Fragment() {


    //Global Variables
    internal var adapter: AbsenceAdapter? = null
    /**
     * Assigned from the application in onViewCreated before the first load; every request reads
     * userToken from it, so it must be set before getAllMyAbsenceStudent runs.
     */
    internal lateinit var globalVariableClass: GlobalVariableClass
    internal var layoutManager: LinearLayoutManager? = null
    /**
     * Read from the "classId" argument that newInstance sets, so it survives recreation; it is
     * sent as group_id and passed on to the add-absence screen.
     */
    private var classesId: Int? = 0
    /**
     * Query fragment of the form "&from_date=...&to_date=..." appended to the request; empty means
     * no date filter. If either filter string is null, both are left out of the URL.
     */
    private var searchDateTerm: String? = ""
    /**
     * Query fragment made of "&child_id[i]=id" pairs built in the child menu callback.
     * Pull-to-refresh resets it and searchDateTerm to empty, but clearValues keeps both.
     */
    private var searchChildTerm: String? = ""
    /**
     * Positions chosen in the child dialog; handed to getChildrenList and replaced as a whole when
     * the dialog returns a new choice.
     */
    private var selectedIndices: ArrayList<Int>? = ArrayList()
    /**
     * Both lists are handed to getChildrenList on each use of the child menu and kept by the
     * fragment between uses.
     */
    private val childrenArray : ArrayList<String> = ArrayList()
    private val childrenIDSArray :  ArrayList<Int> = ArrayList()
    /**
     * Pages start at 1; clearValues puts this back to 1, and a failed load-more lowers it again.
     */
    internal var pageNumber = 1
    /**
     * Cleared by AbsenceResponseHandler when meta.current_page equals meta.last_page; while it is
     * false, scrolling to the end requests nothing. clearValues sets it back to true.
     */
    internal var loadMore = true
    /**
     * True while a load-more request is pending, so scrolling fires no second one.
     */
    internal var isLoading = false


    //data shown in the list
    internal var dataForGrid : ArrayList<StudentsModel> = ArrayList()


    /**
     * Drops the adapter, layout manager, id and filters when the fragment leaves its activity; the
     * runnables check fragment.view for null before touching views.
     */
    override fun onDetach() {
        super.onDetach()
        adapter = null
        layoutManager = null
        classesId = null
        searchChildTerm = null
        searchDateTerm = null
        selectedIndices?.iterator()
        selectedIndices?.clear()
        selectedIndices = null

    }

    companion object{
        /**
         * The class id goes into the field and into the bundle, which the system keeps when it
         * recreates the fragment.
         */
        fun newInstance(classId : Int) : AbsenceFragment {
            val fragment = AbsenceFragment()
            val bundle = Bundle()
            bundle.putInt("classId", classId)
            fragment.classesId = classId
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.absence_fragment_tab, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        classesId = arguments?.getInt("classId")
        // A new layout manager for each created view; LoadAbsenceRunnable attaches it to the list
        // on every first-page load.
        layoutManager = LinearLayoutManager(this.activity!!)
        // Pull-to-refresh drops both filters and returns to page 1; all three resets must happen
        // before getAllMyAbsenceStudent builds the URL.
        requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).setOnRefreshListener {
            clearValues()
            searchChildTerm = ""
            searchDateTerm = ""
            getAllMyAbsenceStudent()
        }


        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener{
            // Passes classesId under the "classId" key to the add-absence destination.
            activity?.findNavController(R.id.fl_mainFragmentView)?.navigate(R.id.nav_classes_details_to_nav_add_absence, bundleOf("classId" to classesId))
        }

        requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Paging reacts only to downward scrolls.
                if (dy > 0) //check for scroll down
                {
                    val visibleItemCount = layoutManager?.childCount
                    // Position just past the last visible row: the first visible position plus the
                    // visible child count. With first visible 15, 5 children and 20 items this is
                    // 20, which meets itemCount and triggers the next page.
                    val pastVisiblesItems = layoutManager?.findFirstVisibleItemPosition()?.plus(visibleItemCount!!)
                    val totalItemCount = layoutManager?.itemCount

                    if (pastVisiblesItems!! >= totalItemCount!!) {
                        if (loadMore && !isLoading) {
                            // only load more if the last page hasn't been reached and no page is pending
                            isLoading = true
                            // pageNumber is raised before the request so the URL asks for the next
                            // page. AbsenceErrorRunnable and LoadErrorRunnable lower it again if
                            // that request fails, and LoadAbsenceRunnable clears isLoading on
                            // success.
                            pageNumber += 1
                            getAllMyAbsenceStudent(true)


                        }
                    }
                }

                    // The add button hides while scrolling down and reappears while scrolling up;
                    // the visibility checks skip hide or show when the button is already in that
                    // state.
                    if (dy > 0 && requireView().findViewById<FloatingActionButton>(R.id.fab).visibility == View.VISIBLE) {
                        requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
                    } else if (dy < 0 && requireView().findViewById<FloatingActionButton>(R.id.fab).visibility != View.VISIBLE) {
                        requireView().findViewById<FloatingActionButton>(R.id.fab).show()
                    }

                super.onScrolled(recyclerView, dx, dy)

            }
        })



        //Set Srl configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Context.getColor(int) needs API 23, so older devices get a fixed color literal
            // instead.
            requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(this.activity!!.getColor(R.color.colorPrimary))
        } else {
            requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }


        //get global variables
        globalVariableClass = activity?.application as GlobalVariableClass
        //load data
        requireView().findViewById<AVLoadingIndicatorView?>(R.id.pb_absenceStudentIndicator)?.show()
        // First load is page 1 with no filters and replaces dataForGrid; the indicator shown just
        // above is hidden by LoadAbsenceRunnable or by either error runnable.
        getAllMyAbsenceStudent()




    }

    /**
     * Returns true for the two filter items; any other item goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.calenderMenuItem -> {

                // Once a date range is picked, the date filter is set and the list reloads from
                // page 1 with the spinner running; the child filter stays in place.
                UtilsClass(this.activity!!).showDateDialog { startDate: String, endDate: String ->
                    searchDateTerm = "&from_date=" + startDate + "&to_date=" + endDate
                    requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = true
                    clearValues()
                    getAllMyAbsenceStudent()

                }
            }
            R.id.childMenuItem -> {
                // The spinner starts before the dialog opens. The first callback rebuilds the
                // filter and reloads, and the other two callbacks only stop the spinner.
                requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = true
                UtilsClass().getChildrenList(this.activity!!, globalVariableClass, classesId!!, "AbsenceFragment",selectedIndices, {index: IntArray, childrenIDSArray: ArrayList<Int> ->
                    selectedIndices?.removeAll(selectedIndices!!)
                     selectedIndices!!.addAll(index.toTypedArray())
                    searchChildTerm = ""
                    // Builds indexed child_id parameters from the chosen positions. With positions
                    // [0, 2] and ids [7, 9, 11], the term becomes "&child_id[0]=7&child_id[1]=11".
                    // Here childrenIDSArray is the lambda's parameter, not the field.
                    for (i in 0 until selectedIndices!!.size){
                        searchChildTerm += "&child_id[" + i + "]=" + childrenIDSArray[selectedIndices!![i]]

                    }
                    clearValues()
                    getAllMyAbsenceStudent()

                },{

                    requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

                },{

                    requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

                },childrenArray, childrenIDSArray)

            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true

    }



    /**
     * Resets paging only; the filters and dataForGrid are left alone, because a result that is not
     * load-more clears dataForGrid when it arrives.
     */
    internal fun clearValues(){
        pageNumber = 1
        loadMore = true
    }


    /**
     * With loadMoreData false, page one replaces the list; with true, the page is appended. Both
     * handlers get the flag, so success knows whether to replace or append and failure knows
     * whether to lower pageNumber.
     */
    internal fun getAllMyAbsenceStudent(loadMoreData: Boolean = false){

        // The filter strings go into the URL only when both are non-null; the user token is passed
        // in the map on each page request.
        UtilsClass().doPromise(activity!!, mapOf("token" to globalVariableClass.userToken), "AbsenceFragment", if (searchChildTerm == null || searchDateTerm == null) "https://api.school.example/api/teachers/absences?group_id=" + classesId + "&page=" + pageNumber else "https://api.school.example/api/teachers/absences?group_id=" + classesId + "&page=" + pageNumber + searchChildTerm + searchDateTerm).success( AbsenceResponseHandler(this, loadMoreData))
            .fail( AbsenceFailureHandler(this, loadMoreData))




    }




    //delete absence here
    internal fun onDeleteAbsence(absenceId : Int){
        // Deletes by id with the DELETE method. On success, DeleteSuccessHandler reloads from page
        // 1; on failure, DeleteFailureHandler shows the error.
        UtilsClass().doPromise(this.activity!!, mapOf("token" to globalVariableClass.userToken), "AbsenceFragment (delete activity)", "https://api.school.example/api/teachers/absences/$absenceId", "DELETE", "none").success (DeleteSuccessHandler(this)).fail(DeleteFailureHandler(this))
    }




}
