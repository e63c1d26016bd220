/*
 * Shows a paged list of notifications fetched from the server, with swipe-to-refresh, loading more
 * on scroll and deletion after confirmation. onViewCreated wires the swipe and scroll listeners
 * once and asks for the first page. getNotificationList sends the request for pageNumber with the
 * user token, parses the JSON into NotifcationModel rows and, on the UI thread, either replaces or
 * extends dataForList. The scroll listener and the response handlers share pageNumber, loadMore
 * and isLoading: the listener raises isLoading and the page before a request, and the handlers
 * lower isLoading and step the page back on failure. A refresh or a successful delete calls
 * clearValues before reloading the first page.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.NotificationAdapter
import CustomComponent.CustomRecyclerView
import Models.NotifcationModel
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class NotificationFragment : Fragment() {
    /**
     * Set in onViewCreated from the activity's application. getNotificationList and
     * onDeleteNotification read userToken from it, so neither may run before that.
     */
    private lateinit var globalVariableClass: GlobalVariableClass

    /**
     * Shared by the scroll listener, which reads its child and item counts, and by each first-page
     * response, which attaches it to the recycler view.
     */
    var layout: LinearLayoutManager? = null
    /**
     * Rebuilt on each first-page or refresh response. Load-more responses only notify it, because
     * it holds the same dataForList instance.
     */
    var notificationAdapter: NotificationAdapter? = null
    /**
     * The view is cached, so the framework can call onViewCreated again with the same view; this
     * flag keeps listeners from being added twice and the first load from repeating.
     */
    private var viewCreated = false
    // Cached fragment view, inflated only once
    private var viewFragment: View? = null
    /**
     * Page to request next. It starts at 1, the scroll listener raises it, a failed load-more
     * steps it back, and clearValues resets it.
     */
    private var pageNumber: Int = 1
    /**
     * Turns false once the server reports current_page equal to last_page, which stops further
     * scroll requests until clearValues sets it back.
     */
    var loadMore: Boolean = true
    // True while a load-more request is pending, so scrolling fires no second one.
    var isLoading = false
    /**
     * List handed to the adapter. Only a response that is not a load-more clears it, so a refresh
     * replaces the items while a load-more appends to them.
     */
    var dataForList = ArrayList<NotifcationModel>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Returning the same view on later calls keeps the adapter, the items and the scroll
        // position when the fragment is shown again.
        if (viewFragment == null) {
            viewFragment = inflater.inflate(R.layout.notification_fragment_layout, container, false)
            return viewFragment
        } else {
            return viewFragment
        }
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        if (viewCreated) {
            return
        } else {
            // Set up the view only the first time
            viewCreated = true
        }
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(false)
        // The cast throws if the fragment is not attached or the application is of another class.
        globalVariableClass = this@NotificationFragment.activity?.application as GlobalVariableClass
        // retrieve the colors from the colors.xml
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.findViewById<View>(R.id.notificationsRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(
                            activity!!.getColor(
                                    R.color.colorPrimary
                            )
                    )
        } else {
            view.findViewById<View>(R.id.notificationsRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(
                            Color.parseColor("#5C77C5")
                    )
        }
        view.findViewById<View>(R.id.notificationsRecyclerViewLayout)
                .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setOnRefreshListener {
            // Paging is reset before the request, so page 1 is fetched and its response replaces
            // the list rather than appending to it.
            clearValues()
            getNotificationList()
        }
        layout = LinearLayoutManager(this.activity)

        view.findViewById<View>(R.id.notificationsRecyclerViewLayout)
                .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.addOnScrollListener(
                        object :
                                RecyclerView.OnScrollListener() {
                            override fun onScrolled(
                                    recyclerView: RecyclerView,
                                    dx: Int,
                                    dy: Int
                            ) {
                                // loadmore when scroll
                                if (dy > 0) {
                                    // For example, with 10 children on screen, the first visible
                                    // item at position 15 and 25 items in all, 10 + 15 >= 25 means
                                    // the last row is showing, so the next page is asked for.
                                    val visibleItemCount = layout?.childCount  ?: throw NullPointerException()
                                    val pastVisibleItems =
                                            layout?.findFirstVisibleItemPosition() ?: throw NullPointerException()
                                    val total = layout?.itemCount ?: throw NullPointerException()
                                    if (visibleItemCount + pastVisibleItems >= total) {
                                        if (loadMore == true && !isLoading) {
                                            // isLoading is raised before the request so that
                                            // scroll events arriving while it is pending do
                                            // nothing. The page is raised first so that the
                                            // request uses the new number.
                                            isLoading = true
                                            pageNumber += 1
                                            getNotificationList(true)
                                        }
                                    }
                                }
                            }
                        })
        // Shown only for the first load. Every response path hides it.
        view.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)?.show()
        getNotificationList()
    }

    /**
     * With loadMoreToSwipeView true, the response appends the next page. With it false (first
     * load, refresh or after a delete), the response replaces the list and builds a new adapter.
     */
    private fun getNotificationList(loadMoreToSwipeView: Boolean = false) {


        val utils = UtilsClass()
        utils.doPromise(
                this.activity!!,
                mapOf("token" to globalVariableClass.userToken),
                "NotificationFragment", "https://app.nursery-portal.example/api/notifications?page=" + pageNumber

        ).success {
            try {
                var isLastPage = false
                // A missing "meta" makes the !! throw, which the catch below handles. If meta
                // exists but has neither key, both values default to 0, they compare equal, and
                // the page is treated as the last.
                val currentPage = (it as JSONObject).optJSONObject("meta")!!.optInt("current_page", 0)
                val lastPage = it.optJSONObject("meta")!!.optInt("last_page", 0)
                if (currentPage == lastPage) {
                    // Set as soon as the response is read, before the UI block runs, so the scroll
                    // listener stops asking for pages straight away.
                    loadMore = false
                    notificationAdapter?.showLoading()
                    isLastPage = true
                }

                // Rows are built here, off the UI block, so dataForList is changed only on the UI
                // thread.
                val rows = ArrayList<NotifcationModel>()
                // getJSONArray throws if "data" is missing, leaving the list unchanged. A row
                // without "attributes" gets null fields, and a row without an id gets 0.
                for (index in 0 until it.getJSONArray("data").length()) {
                    val data = it.getJSONArray("data").getJSONObject(index)
                    val attributes = data.optJSONObject("attributes")
                    rows.add(
                            NotifcationModel(
                                    data.optInt("id", 0),
                                    attributes?.optString("title", ""),
                                    attributes?.optString("content", ""),
                                    attributes?.optString("created_at", ""),
                                    attributes?.optString("type", ""),
                                    attributes?.optInt("entity_id", 0)
                            )
                    )
                }

                // The response may arrive off the main thread, so the list and the views are changed
                // on the UI thread. This is skipped if the fragment is no longer attached.
                activity?.runOnUiThread {
                    isLoading = false
                    if (loadMoreToSwipeView == false) {
                        dataForList.clear()
                    }
                    dataForList.addAll(rows)
                    // Without its view (another screen is shown) the kept view's list is still
                    // brought up to date, for when this screen comes back.
                    if (view == null) {
                        notificationAdapter?.notifyDataSetChanged()
                        return@runOnUiThread
                    }
                    // Content is shown first. The empty state below replaces it only when no items
                    // remain.
                    requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                            ?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showContent()
                    if (loadMoreToSwipeView == true) {
                        notificationAdapter?.notifyDataSetChanged()

                    } else {
                        // Both the layout manager and a fresh adapter are set on every replacing
                        // response, so the list starts over with the new items.
                        requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                                ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.scheduleLayoutAnimation()
                        requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                                ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.setLayoutManager(
                                        layout
                                )
                        // isLastPage reaches the adapter only here. Appended pages do not pass it
                        // on.
                        notificationAdapter = NotificationAdapter(
                                dataForList,
                                this.activity!!,
                                isLastPage,
                                { notificationId ->
                                    // Ask for confirmation before deleting the notification
                                    MaterialDialog(activity!!).show {
                                        cornerRadius(10f)
                                        title(R.string.alert)
                                        message(R.string.deleteNotificationConfirmationMessage)
                                        positiveButton(R.string.delete) {
                                            // The delete request goes out first, and then the
                                            // dialog is dismissed.
                                            onDeleteNotification(notificationId)
                                            it.cancel()
                                        }
                                        negativeButton(R.string.cancel) {
                                            it.cancel()
                                        }

                                        onCancel {
                                            it.cancel()
                                        }
                                    }
                                }
                        )
                        requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                                ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.setAdapter(
                                        notificationAdapter
                                )
                    }
                    // The indicator and the refresh spinner are both cleared whichever way the
                    // list was loaded.
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)
                            ?.hide()
                    requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                            ?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setRefreshing(
                                    false
                            )

                    // Checked after the merge, so the empty state appears only when the whole list
                    // is empty, for example when a refresh returns an empty "data" array.
                    if (dataForList.size == 0) {
                        requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                                ?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)
                                ?.showEmpty(
                                R.drawable.no_notification,
                                this.getString(R.string.noNotifications),
                                this.getString(R.string.noNotificationsDescription)
                        )
                    }
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    // The page that could not be read is asked for again by the next scroll.
                    isLoading = false
                    // For example, if scrolling raised the page from 2 to 3 and page 3 could not
                    // be parsed, the page drops back to 2, and the next scroll raises it to 3
                    // again.
                    if (loadMoreToSwipeView) pageNumber -= 1
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setRefreshing(
                                    false
                            )
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)
                            ?.hide()

                }
                // Writes the parsing exception to the log under this fragment's tag, after the UI
                // reset has been scheduled.
                UtilsClass.writeLogs(this.activity, "", "NotificationFragment", exception = e)

            }
        }.fail { response ->
            activity?.runOnUiThread {
                // The failed page is asked for again by the next scroll.
                isLoading = false
                // A failed first page or refresh leaves pageNumber as it was, because only the
                // load-more path raised it.
                if (loadMoreToSwipeView) pageNumber -= 1
                if (view == null) return@runOnUiThread

                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)
                        ?.hide()
                notificationAdapter?.showLoading()
                requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                        .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setRefreshing(false)
                // The error dialog receives the empty-state layout and the current item count
                // along with the failed response.
                doAsync {
                    UtilsClass.showErrorDialog(
                            response,
                            this@NotificationFragment.activity as AppCompatActivity,
                            requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                                    ?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState),
                            dataForList.size
                    )

                }
            }
        }
    }

    /**
     * Sends a DELETE for one notification id. On success it shows a toast, starts the refresh
     * spinner, resets paging and reloads page 1, so the list is rebuilt from the server without
     * the deleted item.
     */
    internal fun onDeleteNotification(notificationId: Int) {
        val utils = UtilsClass()
        utils.doPromise(
            this.activity!!,
            mapOf("token" to globalVariableClass.userToken),
            "NotificationFragment (delete activity)",
            "https://app.nursery-portal.example/api/notifications/$notificationId",
            "DELETE",
            "none"
        ).success {

            activity?.runOnUiThread {
                // If the fragment has lost its view by the time the delete finishes, no toast is
                // shown and no reload starts.
                if (view == null) return@runOnUiThread
                Toast.makeText(this.activity, this.getString(R.string.notificationDeletedSuccessfully), Toast.LENGTH_LONG).show()
                requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                        .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setRefreshing(
                                true
                        )
                clearValues()
                getNotificationList()
            }
        }.fail { response ->
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread

                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)
                        ?.hide()
                requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                        .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setRefreshing(
                                false
                        )
                doAsync {
                    UtilsClass.showErrorDialog(
                            response,
                            this@NotificationFragment.activity as AppCompatActivity,
                            requireView().findViewById<View>(R.id.notificationsRecyclerViewLayout)
                                    ?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState),
                            dataForList.size
                    )

                }
            }
        }
    }


    /**
     * Only the paging state is reset. dataForList stays as it is until the next replacing response
     * clears it, and isLoading is left unchanged.
     */
    internal fun clearValues() {
        pageNumber = 1
        loadMore = true
    }
}
