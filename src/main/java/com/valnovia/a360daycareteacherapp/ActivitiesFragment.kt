/*
 * Shows a paged, filterable list of activity records for one class, fetched from a server
 * endpoint. onViewCreated sets up pull to refresh, the end-of-list scroll listener and the add
 * button, then asks for page 1. getActivitiesList builds the query from pageNumber, classesId and
 * the two filter strings. It parses the JSON reply into ActivitiesModels and, on the UI thread,
 * either replaces dataForList and builds a new adapter or appends rows and notifies the existing
 * adapter. The refresh, the menu filters, the scroll listener and every reply handler share the
 * paging state (pageNumber, loadMore, isLoading), so each filter change resets pageNumber to 1 and
 * loadMore to true before it reloads.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.ActivitiesAdapter
import CustomComponent.CustomRecyclerView
import Models.ActivitiesModels
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * The host's application object must be a GlobalVariableClass, because the cast in onViewCreated
 * throws otherwise; every request takes its user token from that object.
 */
class ActivitiesFragment : Fragment() {
    //V & VAR

    private var searchDateTerm = String()
    /**
     * Holds zero or more "&child_id[i]=id" pairs from the child picker, and empty means no child
     * filter; together with searchDateTerm it is appended to the request URL as it stands, after
     * page and group_id, and clearValues empties both.
     */
    private var searchChildTerm = String()
    /**
     * Positions in the child picker's list that are selected now; it is handed to getChildrenList
     * as the current selection and replaced in place when the picker reports a new one.
     */
    private var selectedIndices: ArrayList<Int>? = arrayListOf<Int>()
    /**
     * The fragment keeps these two lists and passes the same instances to getChildrenList each
     * time the child menu item is chosen.
     */
    private var childrenArray = arrayListOf<String>()
    private var childrenIDSArray = arrayListOf<Int>()
    lateinit var globalVariableClass: GlobalVariableClass
    /**
     * Rows behind the list: a full load clears it first and a load-more appends to it. Its size
     * decides the empty state and is passed to the error dialog.
     */
    var dataForList = arrayListOf<ActivitiesModels>()
    /**
     * Null until the first full load succeeds, so the earlier ?. calls on it do nothing; each full
     * load replaces it with a new adapter.
     */
    var activitiesAdapter: ActivitiesAdapter? = null
    /**
     * Created once in onViewCreated and set as the recycler view's layout manager on each full
     * load; the scroll listener reads its counts through !!, which relies on onViewCreated having
     * run.
     */
    var layout: LinearLayoutManager? = null
    var loadMore = true
    // True while a load-more request is pending, so scrolling fires no second one.
    var isLoading = false
    /**
     * Read from the "classId" argument that newInstance sets, so it survives recreation. It is
     * sent as group_id and passed on to the add-activity screen.
     */
    private var classesId = 0
    /**
     * Starts at 1 and is reset to 1 by every refresh or filter change. Scrolling to the end raises
     * it by one before each load-more request, and a failed load-more lowers it again.
     */
    private var pageNumber = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activities_fragment_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this the host would not forward menu clicks to onOptionsItemSelected.
        this.setHasOptionsMenu(true)
        // The value is read from arguments and not kept from the field set in newInstance; it
        // falls back to 0 when the argument is missing.
        classesId = arguments?.getInt("classId", 0) ?: 0
        globalVariableClass =
            (activity?.application as GlobalVariableClass)
        //Set swipe ro refresh colors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Context.getColor(int) exists only from API 23, so older devices get a fixed colour
            // parsed from a string.
            requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
        } else {
            requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }

        // A pull to refresh drops the date filter, the child filter and the child selection, then
        // reloads from page 1.
        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setOnRefreshListener {
                clearValues()
                getActivitiesList()
            }

        layout = LinearLayoutManager(activity)
        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
            .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Only a downward scroll can reach the end. Example: with 5 rows visible, the
                    // first visible row at position 15 and 20 items in all, 5 + 15 >= 20, so a
                    // page is requested, page 2 if pageNumber was 1.
                    if (dy > 0) {
                        val visibleItemCount: Int =
                            layout!!.childCount
                        val pastVisiblesItems: Int = layout!!.findFirstVisibleItemPosition()
                        val total: Int = layout!!.itemCount
                        if (visibleItemCount + pastVisiblesItems >= total) {
                            // loadMore turns false once a response reports its last page, which
                            // stops further page requests until a refresh or filter resets it.
                            // isLoading holds them while a page is pending.
                            if (loadMore && !isLoading) {
                                isLoading = true
                                // The URL reads pageNumber when it is built, so the counter must
                                // be raised before the call.
                                pageNumber++
                                getActivitiesList(true)
                            }
                        }
                    }
                    // The add button hides on a downward scroll and comes back on an upward one; a
                    // dy of 0 changes nothing.
                    if (dy > 0) {
                        //scroll down perform your task
                        if (requireView().findViewById<FloatingActionButton>(R.id.fab).visibility == View.VISIBLE) {
                            requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
                        }
                    } else if (dy < 0) {
                        //scroll up perform your task
                        if (requireView().findViewById<FloatingActionButton>(R.id.fab).visibility != View.VISIBLE) {
                            requireView().findViewById<FloatingActionButton>(R.id.fab).show()
                        }
                    }
                }
            })

        // Opens the add-activity destination with the same class id in its bundle.
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            activity?.findNavController(R.id.fl_mainFragmentView)?.navigate(
                R.id.nav_to_get_all_activity,
                bundleOf("classId" to classesId)
            )
        }

        // The first load uses loadMoreData false and no filters, so it builds the adapter.
        getActivitiesList()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // The date filter leaves any child filter in place and only resets paging. Example:
            // dates A and B give searchDateTerm "&from_date=A&to_date=B".
            R.id.calenderMenuItem -> {
                UtilsClass(activity!!).showDateDialog { startDate, endDate ->
                    requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                        ?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                        true
                    // Both resets must come before the request: it reads pageNumber, and an
                    // earlier last page would have left loadMore false, which blocks scroll
                    // loading.
                    pageNumber = 1
                    loadMore = true
                    searchDateTerm = "&from_date=" + startDate + "&to_date=" + endDate
                    getActivitiesList()
                }
                true
            }
            R.id.childMenuItem -> {
                // The spinner starts before the picker opens; the cancel and exception callbacks
                // stop it, and a chosen selection stops it through the reload.
                requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                    ?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                    true
                val uc = UtilsClass()
                uc.getChildrenList(activity!!, globalVariableClass, classesId,
                    "ActivitiesFragment", selectedIndices,
                    onItemSelected = { selectedIndex, childIdList ->
                        this.selectedIndices!!.removeAll(selectedIndices!!)

                        this.selectedIndices!!.addAll(selectedIndex.toTypedArray())
                        searchChildTerm = ""
                        for (i in 0 until this.selectedIndices!!.size) {
                            // Each picked position is mapped through childIdList to an id.
                            // Example: picks [0, 2] with childIdList [11, 12, 13] give
                            // "&child_id[0]=11&child_id[1]=13".
                            searchChildTerm += "&child_id[" + i + "]=" + childIdList[selectedIndices!![i]]
                        }
                        pageNumber = 1
                        loadMore = true
                        getActivitiesList()
                    },
                    onCancelDialog = {
                        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                            ?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                            false
                    },
                    onException = {
                        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                            ?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                            false
                    }, childrenArray = childrenArray, childrenIDSArray = childrenIDSArray
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Resets paging, both filters and the child selection but starts no request; every caller
     * reloads right after.
     */
    fun clearValues() {
        pageNumber = 1
        loadMore = true
        searchDateTerm = ""
        searchChildTerm = ""
        this.selectedIndices?.clear()
    }

    //ACTIVITIES
    private fun getActivitiesList(loadMoreData: Boolean = false) {
        val uc = UtilsClass()
        // The query string is joined by plain concatenation: page and group_id first, then the
        // date and child fragments; the user token goes to doPromise in a map.
        uc.doPromise(
            activity!!, mapOf("token" to globalVariableClass.userToken),
            "ActivitiesFragment",
            url = "https://app.school-portal.example/api/teachers/activities?page=" + pageNumber + "&group_id=" + classesId + searchDateTerm + searchChildTerm
        ).success { value: Any ->
            try {
                // A reply that is not a JSONObject, or that has no meta or no data, throws here or
                // in the loop below and ends up in the catch block.
                val json = value as JSONObject
                var isLastPage = false
                // Matching current_page and last_page marks the last page. Both default to 0, so a
                // meta object with neither field also counts as the last page.
                if (json.optJSONObject("meta")!!.optInt(
                        "current_page",
                        0
                    ) == json.optJSONObject("meta")!!.optInt("last_page", 0)
                ) {
                    loadMore = false
                    // This acts on the adapter from an earlier full load; on the first reply it is
                    // still null and nothing happens.
                    activitiesAdapter?.showLoading()
                    isLastPage = true
                }
                // Rows are built off the UI thread and added to dataForList only inside the posted
                // block. A missing nested object yields null through the safe calls, and a missing
                // field falls back to the given default.
                val rows = arrayListOf<ActivitiesModels>()
                for (i in 0 until json.getJSONArray("data").length()) {
                    // activitiesDate joins the date and time attributes with one space between
                    // them.
                    rows.add(
                        ActivitiesModels(
                            activitiesId = json.getJSONArray("data").getJSONObject(i)
                                .optInt("id", 0),
                            activityTypeId = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("relationships")
                                ?.optJSONObject("type")?.optInt("id", 0),
                            activitiesType = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("relationships")?.optJSONObject("type")
                                ?.optJSONObject("attributes")?.optString("title", ""),
                            childName = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("relationships")?.optJSONObject("child")
                                ?.optString("name", ""),
                            childImage = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("relationships")?.optJSONObject("child")
                                ?.optString("image", ""),
                            typeImage = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("relationships")?.optJSONObject("type")
                                ?.optJSONObject("attributes")?.optString("image", ""),
                            activityImage = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("attributes")?.optString("image", ""),
                            notes = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("attributes")?.optString("notes"),
                            activitiesTime = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("attributes")?.optString("time"),
                            gender = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("relationships")?.optJSONObject("child")
                                ?.optString("gender", ""),
                            summary = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("attributes")?.optString("summary", ""),
                            activitiesDate = json.getJSONArray("data").getJSONObject(i)
                                .optJSONObject("attributes")?.optString("date") + " " +
                                    json.getJSONArray("data").getJSONObject(i)
                                        .optJSONObject("attributes")?.optString("time")
                        )
                    )
                }
                // The list and the views are updated on the UI thread. If the fragment is no longer
                // attached to an activity, nothing runs; without its view only the list changes.
                activity?.runOnUiThread {
                    // Released on the UI thread, where the scroll listener also reads it.
                    isLoading = false
                    // A full load replaces the rows; a load-more keeps them and appends this page.
                    if (!loadMoreData) {
                        dataForList.clear()
                    }
                    dataForList.addAll(rows)
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                        ?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showContent()

                    // A load-more only notifies the existing adapter. A full load replays the
                    // layout animation, reattaches layout and builds a new adapter with this
                    // reply's isLastPage.
                    if (loadMoreData) {
                        activitiesAdapter?.notifyDataSetChanged()
                    } else {

                        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                            ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                            ?.scheduleLayoutAnimation()
                        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                            ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.layoutManager =
                            layout
                        // Delete callbacks: onDelete starts the refresh spinner. A successful
                        // delete shows a toast, then clearValues and a full reload, so filters are
                        // dropped after a delete. A failed delete stops the spinners and opens the
                        // error dialog.
                        activitiesAdapter = ActivitiesAdapter(
                            dataForList,
                            globalVariableClass,
                            activity!!,
                            isLastPage,
                            onDelete = {
                                requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                                    true
                            }, deleteActivitySuccessfully = {
                                activity?.runOnUiThread {
                                    Toast.makeText(
                                        activity,
                                        getString(R.string.deleteActivitySuccessMessage),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                clearValues()
                                getActivitiesList(false)
                            }, onDeleteFails = {
                                activity?.runOnUiThread {
                                    if (view == null) return@runOnUiThread
                                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator)
                                        ?.hide()
                                    activitiesAdapter?.showLoading()
                                    requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                                        .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                                        false
                                    // The error dialog call is started through doAsync and gets
                                    // the empty-state view and the current row count.
                                    doAsync {
                                        UtilsClass.showErrorDialog(
                                            it,
                                            activity as AppCompatActivity,
                                            requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                                                ?.findViewById(R.id.prl_emptyState),
                                            dataForList.size
                                        )
                                    }
                                }
                            }
                        )
                        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                            ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                            ?.adapter = activitiesAdapter
                    }
                    // Both spinners stop after either branch, before the empty check.
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator)
                        ?.hide()
                    requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                        ?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                        false

                    // showContent above has already switched to content; only a list with no rows
                    // at all swaps in the empty state.
                    if (dataForList.size == 0) {
                        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                            ?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)
                            ?.showEmpty(
                                R.drawable.no_activities,
                                getString(R.string.noActivitiesTitle),
                                getString(R.string.noActivitiesDescription)
                            )
                    }
                }
            } catch (e: Exception) {
                // A parse failure stops both spinners and is written to the log. No error dialog
                // is shown on this path. The page that could not be read is asked for again.
                activity?.runOnUiThread {
                    isLoading = false
                    if (loadMoreData) pageNumber--
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                        .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                        false

                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator)
                        ?.hide()
                }
                UtilsClass.writeLogs(
                    activity,
                    "",
                    "ActivitiesFragment",
                    null,
                    false,
                    null,
                    e
                )
            }
            // Runs after both the parsed case and the parse-failure case and hides the indicator
            // once more.
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator)?.hide()
            }
        }.fail {
            activity?.runOnUiThread {
                // The failed page is asked for again by the next scroll.
                isLoading = false
                if (loadMoreData) pageNumber--
                if (view == null) return@runOnUiThread
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator)
                    ?.hide()
                activitiesAdapter?.showLoading()
                requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                    false
                // As in onDeleteFails, the dialog call runs through doAsync with the empty-state
                // view and the row count.
                doAsync {
                    UtilsClass.showErrorDialog(
                        it,
                        activity as AppCompatActivity,
                        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)
                            ?.findViewById(R.id.prl_emptyState),
                        dataForList.size
                    )
                }
            }
        }
    }

    companion object {
        /**
         * The class id goes into the arguments bundle, which the system keeps when it recreates
         * the fragment.
         */
        fun newInstance(
            classId: Int
        ): ActivitiesFragment {
            return ActivitiesFragment().apply {
                // The field is set here too, but onViewCreated overwrites it from the arguments
                // bundle.
                this.classesId = classId

                arguments = Bundle().apply {
                    putInt("classId", classId)
                }
            }
        }
    }
}
