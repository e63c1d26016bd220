/*
 * Shows a teacher's tasks as a paged list fetched from a server, with pull-to-refresh and loading
 * of further pages on scroll. onViewCreated sets up the swipe and scroll listeners once and starts
 * the first request. getTasksScreenData asks for page pageNumber, parses the rows, then on the UI
 * thread either replaces dataForList and builds a new TaskAdapter or appends to it and notifies
 * the current adapter. pageNumber, loadMore and isLoading are shared by the listeners and the
 * callbacks: the scroll listener raises the page and sets isLoading, and the callbacks clear
 * isLoading and step the page back when a load-more fails. clearValues runs before a refresh so
 * that the reload starts again at page 1.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.TaskAdapter
import CustomComponent.CustomRecyclerView
import Models.TaskModel
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class TaskFragment : Fragment() {

    /**
     * Guards onViewCreated so listeners and the first request are set up only once, because
     * onCreateView hands back the same kept view each time.
     */
    private var viewCreated = false

    private var viewFragment : View? = null

    private lateinit var globalVariableClass:GlobalVariableClass
    /**
     * The same list reference is passed to each new TaskAdapter, so rows cleared or added here
     * show up once the adapter is notified.
     */
    var dataForList = ArrayList<TaskModel>()
    /**
     * 1-based page for the next request. The scroll listener raises it before a load-more, and it
     * is lowered again when that load fails.
     */
    private var pageNumber = 1
    /**
     * Set to false when the server reports that the current page equals the last page, which stops
     * further scroll loads. clearValues sets it back to true.
     */
    var loadMore = true
    // True while a load-more request is pending, so scrolling fires no second one.
    var isLoading = false
    /**
     * Read with !! in the scroll listener. It is attached to the recycler view only on a full
     * load, not on a load-more.
     */
    var layout:LinearLayoutManager? = null
    var tasksAdapter:TaskAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is kept and reused when the fragment comes back.
        if (viewFragment == null) {
            viewFragment = inflater.inflate(R.layout.tasks_fragment_layout, container, false)
        }
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)

            setHasOptionsMenu(false)

            // Supplies userToken, which is sent with every request.
            globalVariableClass = activity?.application as GlobalVariableClass

            //swipe to refresh layout config.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireView().findViewById<View>(R.id.tasksRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                        ?.setColorSchemeColors(requireActivity().getColor(R.color.colorPrimary))
            } else {
                requireView().findViewById<View>(R.id.tasksRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                    ?.setColorSchemeColors(Color.parseColor("#5C77C5"))
            }

            requireView().findViewById<View>(R.id.tasksRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                ?.setOnRefreshListener {
                    // Paging is reset first, and false makes the result replace the list rather
                    // than append to it.
                    clearValues()
                    getTasksScreenData(false)
                }

            layout = LinearLayoutManager(activity)
            // Loads the next page once the end of the list is reached.
            requireView().findViewById<View>(R.id.tasksRecyclerViewLayout)
                .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (dy > 0)
                            // This is true when the last item is on screen. For example, 10
                            // visible rows from position 40 with 50 items gives 50 >= 50. It only
                            // fires while scrolling down, while loadMore is still true and while
                            // no page is pending.
                            if(layout!!.childCount + layout!!.findFirstVisibleItemPosition() >= layout!!.itemCount && loadMore && !isLoading) {
                                isLoading = true
                                // Raised before the request because the request URL is built from
                                // pageNumber.
                                pageNumber++
                                getTasksScreenData(true)
                            }
                    }
                })

            // First load of page 1; its rows replace the list.
            getTasksScreenData()

        }
    }

    /**
     * With loadMoreData true the page is appended and the current adapter is notified. With false
     * the list is cleared and a fresh adapter is installed.
     */
    private fun getTasksScreenData(loadMoreData:Boolean = false) {
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksIndicator)?.show()
        var utilsClassRef = UtilsClass()
        utilsClassRef.doPromise(activity!!, mapOf("token" to globalVariableClass.userToken),
            "TaskFragment",
            "https://app.school-portal.example/api/teachers/tasks?page=" + pageNumber)
            .success {

                // Given to a new TaskAdapter only on a full load. On a load-more the existing
                // adapter keeps the value it was built with.
                var hideLoadMore = false

                try {

                    val response = it as JSONObject

                    // Example: current_page 3 and last_page 3 ends paging. If both keys are
                    // missing, both default to 0, compare equal and also end paging. A missing
                    // meta object throws at !! and ends in the catch.
                    if (response.optJSONObject("meta")!!.optInt("current_page", 0) ==
                        (response.optJSONObject("meta")!!.optInt("last_page", 0))) {
                        loadMore = false
                        hideLoadMore = true
                        tasksAdapter?.showLoading()
                    }

                    val rows = ArrayList<TaskModel>()
                    // A missing data array throws a JSONException that goes to the catch. An empty
                    // array adds no rows.
                    for (i in 0 until (response.getJSONArray("data").length())) {

                        // id, subject, due_date and description come from attributes. The status,
                        // type and priority titles come from the nested attributes under
                        // relationships. A missing nested object gives null through ?., while a
                        // missing key gives an empty string.
                        rows.add(TaskModel(response.getJSONArray("data").getJSONObject(i).optInt("id", 0),
                            response.getJSONArray("data").getJSONObject(i).optJSONObject("attributes")?.optString("subject", ""),
                            response.getJSONArray("data").getJSONObject(i).optJSONObject("relationships")?.optJSONObject("status")?.optJSONObject("attributes")?.optString("title", ""),
                            response.getJSONArray("data").getJSONObject(i).optJSONObject("relationships")?.optJSONObject("type")?.optJSONObject("attributes")?.optString("title", ""),
                            response.getJSONArray("data").getJSONObject(i).optJSONObject("relationships")?.optJSONObject("priority")?.optJSONObject("attributes")?.optString("title", ""),
                            response.getJSONArray("data").getJSONObject(i).optJSONObject("attributes")?.optString("due_date", ""),
                            response.getJSONArray("data").getJSONObject(i).optJSONObject("attributes")?.optString("description", "")))

                    }

                    activity?.runOnUiThread {
                        isLoading = false
                        // Old rows are dropped only here, after the new page has been parsed, so a
                        // request that fails leaves the shown list as it was.
                        if(loadMoreData.not()) {
                            dataForList.clear()
                        }
                        dataForList.addAll(rows)
                        // Without its view (another screen is shown) the kept view's list is still
                        // brought up to date, for when this screen comes back.
                        if (view == null) {
                            tasksAdapter?.notifyDataSetChanged()
                            return@runOnUiThread
                        }

                        requireView().findViewById<View>(R.id.tasksRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showContent()
                        if(loadMoreData) {
                            tasksAdapter?.notifyDataSetChanged()
                        }
                        else {
                            // The layout animation and the new adapter apply only to a full load,
                            // so appended pages do not animate the whole list again.
                            requireView().findViewById<View>(R.id.tasksRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.scheduleLayoutAnimation()
                            requireView().findViewById<View>(R.id.tasksRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.layoutManager = layout
                            tasksAdapter = TaskAdapter(dataForList, requireActivity(), hideLoadMore)
                            requireView().findViewById<View>(R.id.tasksRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter = tasksAdapter
                        }
                        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksIndicator)?.hide()
                        requireView().findViewById<View>(R.id.tasksRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                            ?.isRefreshing = false

                        // Checked after showContent, so the empty state wins only when the list
                        // ends up with no rows, such as page 1 returning zero tasks.
                        if(dataForList.size == 0) {
                            requireView().findViewById<View>(R.id.tasksRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showEmpty(
                                R.drawable.no_tasks,
                                getString(R.string.noTasksTitle),
                                getString(R.string.noTasksDescription)
                            )
                        }
                    }
                } catch (exception: Exception) {
                    // The page that could not be read is asked for again by the next scroll.
                    activity?.runOnUiThread {
                        isLoading = false
                        if (loadMoreData) pageNumber--
                    }
                    // Parse errors are logged here, and the user sees no dialog for them.
                    UtilsClass.writeLogs(activity, "", "TasksFragment", null, false, null, exception)
                }
                // Runs after both the success and the catch paths, so the spinner is hidden even
                // when parsing throws.
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksIndicator)?.hide()
                }

            }
            .fail {
                activity?.runOnUiThread {
                    // The failed page is asked for again by the next scroll.
                    isLoading = false
                    if (loadMoreData) pageNumber--
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksIndicator)?.hide()
                    tasksAdapter?.showLoading()
                    requireView().findViewById<View>(R.id.tasksRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                        ?.isRefreshing = false

                    // The error dialog gets the failure value, the empty-state layout and the
                    // current row count.
                    doAsync {
                        UtilsClass.showErrorDialog(it,
                            activity as AppCompatActivity,
                            requireView().findViewById<View>(R.id.tasksRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState),
                            dataForList.size
                        )
                    }
                }
            }
    }


    /**
     * isLoading and dataForList are left alone; the list is cleared only when the reload succeeds.
     */
    private fun clearValues() {
        pageNumber = 1
        loadMore = true
    }

}
