/*
 * Shows a paged list of news posts fetched with the user's token. The first page loads once the
 * view is set up, pull-to-refresh resets paging and loads page 1 again, and scrolling down to the
 * last item requests the next page. Each response is parsed into NewsModel rows, and the shared
 * list, adapter and loading views change only on the UI thread. pageNumber, loadMore and isLoading
 * are shared by the scroll listener, the refresh listener and the response handlers. The handlers
 * set them back after a request, so the next scroll can ask again.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.NewsAdapter
import CustomComponent.CustomRecyclerView
import Models.NewsModel
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class NewsFragment : Fragment(){
    lateinit var globalVariableClass: GlobalVariableClass
    var layout : androidx.recyclerview.widget.LinearLayoutManager? = null
    var newsAdapter : NewsAdapter? = null
    /**
     * Kept after the first inflation and returned on later onCreateView calls, so the same view
     * tree, adapter and listeners come back when the screen is shown again.
     */
    private var viewFragment : View? = null
    /**
     * Starts at 1. It goes up before a load-more request, goes back down when that request fails,
     * and clearValues sets it back to 1.
     */
    private var pageNumber = 1
    /**
     * Set false when the response's current_page equals its last_page, and set true again only by
     * clearValues.
     */
    var loadMore = true
    // True while a load-more request is pending, so scrolling fires no second one.
    var isLoading = false
    /**
     * The same list instance is given to NewsAdapter, so clearing it or adding to it and then
     * notifying the adapter updates the rows on screen.
     */
    var dataForList = ArrayList<NewsModel>()

    /**
     * Because the view is reused, onViewCreated can run more than once. This flag limits setup to
     * the first run, so a second scroll listener is not added and page 1 is not fetched again.
     */
    private var viewCreated = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (viewFragment == null) {
            viewFragment = inflater.inflate(R.layout.news_fragment_layout, container, false)
        }
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            this.setHasOptionsMenu(false)

            globalVariableClass = activity?.application as GlobalVariableClass

            // Context.getColor(int) needs API 23, so older devices use a fixed color string
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireView().findViewById<View>(R.id.newsRecyclerViewLayout).findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(
                    R.id.srl_swipeRefreshLayout
                )?.setColorSchemeColors(
                    requireActivity().getColor(R.color.colorPrimary)
                )
            } else {
                requireView().findViewById<View>(R.id.newsRecyclerViewLayout).findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(
                    R.id.srl_swipeRefreshLayout
                )?.setColorSchemeColors(
                    Color.parseColor(
                        "#5C77C5"
                    )
                )
            }
            // A refresh resets paging and then loads page 1 with loadMoreData false, which
            // replaces the list and builds a new adapter.
            requireView().findViewById<View>(R.id.newsRecyclerViewLayout).findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(
                R.id.srl_swipeRefreshLayout
            )?.setOnRefreshListener {
                clearValues()
                getNewsScreenData()
            }
            
            // Created before the scroll listener is added, because the listener reads it with !!.
            // It is attached to the RecyclerView only when the first page arrives.
            this.layout = androidx.recyclerview.widget.LinearLayoutManager(activity)
            requireView().findViewById<View>(R.id.newsRecyclerViewLayout).findViewById<CustomRecyclerView>(
                R.id.rv_recyclerView
            )?.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                    // Only downward scrolls (positive dy) can trigger a load.
                    if (dy > 0) {
                        val visibleItemCount = layout!!.childCount
                        val pastVisibleItems = layout!!.findFirstVisibleItemPosition()
                        // Requests the next page once the last item is on screen, e.g. 5 children
                        // visible from position 15 with 20 items gives 20 >= 20. loadMore turns
                        // false after the last page, which stops further requests, and isLoading
                        // holds them while a page is pending.
                        if (visibleItemCount + pastVisibleItems >= layout!!.itemCount && loadMore && !isLoading) {
                            // isLoading is set before the request goes out, so later onScrolled
                            // calls skip this block while the page is pending.
                            isLoading = true
                            pageNumber++
                            getNewsScreenData(true)
                        }
                    }
                }
            })
            getNewsScreenData()
        }
    }

    /**
     * With loadMoreData false the response replaces the list and a new adapter is built. With true
     * the rows are appended and the existing adapter is notified.
     */
    private fun getNewsScreenData(loadMoreData: Boolean = false) {
        //SETUP
        //UI
        requireView().findViewById<com.wang.avi.AVLoadingIndicatorView>(R.id.pb_newsIndicator)?.show()
        //DATA
        val uc = UtilsClass()

        //GET LIST OF NEWS
        uc.doPromise(
            requireActivity(),
            mapOf(
                "token" to globalVariableClass.userToken
            ),
            "NewsFragment",
            "https://app.kids-center.example/api/posts?page=$pageNumber"
        ).success {
            // A missing "meta" object fails at !!, and a missing "data" array fails at
            // getJSONArray. Both go to the catch below.
            try {
                var isLastPage = false
                // If both page numbers are absent, each defaults to 0 and the page counts as the
                // last one. Example: current_page 3 with last_page 3 stops further loads and gives
                // isLastPage true to a newly built adapter.
                if ((it as JSONObject).optJSONObject("meta")!!.optInt(
                        "current_page",
                        0
                    ) == it.optJSONObject("meta")!!.optInt("last_page", 0)
                ) {
                    loadMore = false
                    newsAdapter?.showLoading()
                    isLastPage = true
                }

                // Rows are built here first, so dataForList is only touched on the UI thread. A
                // missing id becomes 0, and a missing "attributes" object leaves title, content
                // and image null.
                val rows = ArrayList<NewsModel>()
                val newsLen = it.getJSONArray("data").length()
                for (k in 0 until newsLen) {
                    val newsItem = it.getJSONArray("data").getJSONObject(k)
                    rows.add(
                        NewsModel(
                            newsItem.optInt("id", 0),
                            newsItem.optJSONObject("attributes")?.optString("title", ""),
                            newsItem.optJSONObject("attributes")?.optString("content", ""),
                            newsItem.optJSONObject("attributes")?.optString("image", "")
                        )
                    )
                }
                // The list and the views change inside runOnUiThread. The activity?. call skips
                // them when the fragment has no activity.
                activity?.runOnUiThread {
                    isLoading = false
                    // A first load or refresh drops the old items only now, so they stay visible
                    // until new data arrives.
                    if (!loadMoreData) dataForList.clear()
                    dataForList.addAll(rows)
                    // Without its view (another screen is shown) the kept view's list is still
                    // brought up to date, for when this screen comes back.
                    if (view == null) {
                        newsAdapter?.notifyDataSetChanged()
                        return@runOnUiThread
                    }
                    //SET UI
                    requireView().findViewById<View>(R.id.newsRecyclerViewLayout)?.findViewById<com.vlonjatg.progressactivity.ProgressConstraintLayout>(
                        R.id.prl_emptyState
                    )?.showContent()
                    // On a first page or refresh, the layout animation is scheduled, the layout
                    // manager is attached and a new adapter gets the list and the last-page flag.
                    if (!loadMoreData) {
                        requireView().findViewById<View>(R.id.newsRecyclerViewLayout)?.findViewById<CustomRecyclerView>(
                            R.id.rv_recyclerView
                        )?.scheduleLayoutAnimation()
                        requireView().findViewById<View>(R.id.newsRecyclerViewLayout)?.findViewById<CustomRecyclerView>(
                            R.id.rv_recyclerView
                        )?.layoutManager = layout
                        newsAdapter = NewsAdapter(
                            dataForList,
                            globalVariableClass,
                            requireActivity(), isLastPage
                        )
                        requireView().findViewById<View>(R.id.newsRecyclerViewLayout)?.findViewById<CustomRecyclerView>(
                            R.id.rv_recyclerView
                        )?.adapter = newsAdapter
                    } else newsAdapter?.notifyDataSetChanged()

                    //STOP LOADING UI
                    requireView().findViewById<com.wang.avi.AVLoadingIndicatorView>(R.id.pb_newsIndicator)?.hide()
                    requireView().findViewById<View>(R.id.newsRecyclerViewLayout)?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(
                        R.id.srl_swipeRefreshLayout
                    )?.isRefreshing = false

                    // The empty state appears only when the list is still empty after this update.
                    // A first page with no posts shows the no-news image and texts.
                    if (dataForList.size == 0)
                        requireView().findViewById<View>(R.id.newsRecyclerViewLayout)?.findViewById<com.vlonjatg.progressactivity.ProgressConstraintLayout>(
                            R.id.prl_emptyState
                        )?.showEmpty(
                            R.drawable.no_news,
                            getString(R.string.noNewsTitle),
                            getString(R.string.noNewsDescription)
                        )
                }
            } catch (e: Exception) {
                // The page that could not be read is asked for again by the next scroll.
                activity?.runOnUiThread {
                    isLoading = false
                    if (loadMoreData) pageNumber--
                }
                // The exception is logged through UtilsClass with this fragment's name as its tag.
                UtilsClass.writeLogs(
                    activity,
                    "",
                    "NewsFragment",
                    null,
                    false,
                    null,
                    e
                )
            }
            // Runs after both the success and the catch paths. The view check is needed because
            // requireView throws when the fragment has no view.
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newsIndicator)?.hide()
            }
        }.fail { e ->
            activity?.runOnUiThread {
                // The failed page is asked for again by the next scroll.
                isLoading = false
                // The failure path restores the page counter in the same way as the parse-error
                // path.
                if (loadMoreData) pageNumber--
                if (view == null) return@runOnUiThread
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newsIndicator)?.hide()
                // showLoading on the adapter is also called on a failed request, as well as when
                // the last page is reached.
                newsAdapter?.showLoading()
                requireView().findViewById<View>(R.id.newsRecyclerViewLayout).findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(
                    R.id.srl_swipeRefreshLayout
                )?.isRefreshing = false
                // Anko's doAsync runs this on a background thread. The dialog helper receives the
                // error, the activity, the empty-state layout and the number of items already
                // loaded.
                doAsync {
                    UtilsClass.showErrorDialog(
                        e,
                        activity as AppCompatActivity,
                        requireView().findViewById<View>(R.id.newsRecyclerViewLayout)?.findViewById<com.vlonjatg.progressactivity.ProgressConstraintLayout>(
                            R.id.prl_emptyState
                        ),
                        dataForList.size
                    )
                }
            }
        }
    }

    /**
     * Only the paging state is reset here. The list itself is cleared when the page-1 response
     * arrives, through loadMoreData being false.
     */
    private fun clearValues() {
        pageNumber = 1
        loadMore = true
    }
}
