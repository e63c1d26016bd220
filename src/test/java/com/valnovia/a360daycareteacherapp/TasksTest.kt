/*
 * Checks the tasks list and task details against StubServer: paging, type and priority icons,
 * status changes through the dialog, refresh, the empty state and unreadable answers. tasksLayout
 * launches home, opens the tasks page from the drawer and sets home, which the other helpers then
 * use. openDetails taps a row and returns the view of the newest fragment in the nav host. Data
 * changes go through StubServer.store or record under StubServer.lock. StubServer.rawAnswers
 * replaces the body answered for a "METHOD path" key.
 */
package com.valnovia.a360daycareteacherapp

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import com.valnovia.stubserver.StubServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TasksTest : AppTest() {
    /**
     * Set only by tasksLayout, so tasksLayout, openTasks or openDetails must run before anything
     * reads it.
     */
    private lateinit var home: HomeScreen

    private fun tasksLayout(): View {
        home = launchHome()
        return home.openFromDrawer(R.id.nav_tasks, R.id.tasksRecyclerViewLayout)
    }

    private fun openTasks(): RecyclerView {
        val rv = tasksLayout().findViewById<RecyclerView>(R.id.rv_recyclerView)
        // Holds once position 0 has a bound view holder, not merely when the adapter has items.
        waitFor("the first page of tasks") { rv.findViewHolderForAdapterPosition(0) != null }
        return rv
    }

    /**
     * The !! fails for a position that is not currently laid out.
     */
    private fun row(rv: RecyclerView, position: Int): View = rv.findViewHolderForAdapterPosition(position)!!.itemView

    private fun openDetails(position: Int): View {
        row(openTasks(), position).performClick()
        waitFor("task details") { home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id == R.id.nav_task_details }
        settle(200)
        // The details fragment is the last of the nav host's child fragments. The settle(200)
        // before gives its views time to bind.
        return home.supportFragmentManager.findFragmentById(R.id.fl_mainFragmentView)!!
            .childFragmentManager.fragments.last().requireView()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Robolectric's shadow records the resource id a drawable was created from, so icons are
     * compared with R.drawable ids.
     */
    private fun icon(v: View, id: Int) = shadowOf(v.findViewById<ImageView>(id).drawable).createdFromResId

    private fun statusDialog(screen: View): MaterialDialog {
        // the ripple layout hands its click listener to its child
        screen.findViewById<ViewGroup>(R.id.taskStatusContainer).getChildAt(0).performClick()
        waitFor("the status dialog") { ShadowDialog.getLatestDialog() is MaterialDialog }
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    private fun items(dialog: MaterialDialog): List<View> {
        val list = dialog.getRecyclerView()
        // Counts the laid-out children of the dialog's list, so only items on screen are returned.
        waitFor("the status list") { list.childCount > 0 }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Picks the item whose only text is title. first throws NoSuchElementException when no item
     * matches.
     */
    private fun pick(dialog: MaterialDialog, title: String) = items(dialog).first { texts(it) == listOf(title) }.performClick()

    @Test
    fun listsTasksPageByPageWithTypeAndPriorityImages() {
        val rv = openTasks()
        // The first page gives 11 items. After the scroll, the second page brings the count to 13.
        assertEquals(11, rv.adapter!!.itemCount)
        assertEquals("Call Adam's parents", text(row(rv, 0), R.id.taskSubject))
        assertEquals(R.drawable.task_phone, icon(row(rv, 0), R.id.taskTypeImage))
        assertEquals(R.drawable.priority_high, icon(row(rv, 0), R.id.taskPriorityImage))
        // High-priority text is drawn in #dd3b26.
        assertEquals(Color.parseColor("#dd3b26"), row(rv, 0).findViewById<TextView>(R.id.taskPriority).currentTextColor)
        assertEquals(R.drawable.to_do, icon(row(rv, 1), R.id.taskTypeImage))
        assertEquals(R.drawable.priority_med, icon(row(rv, 1), R.id.taskPriorityImage))
        assertEquals(R.drawable.research, icon(row(rv, 2), R.id.taskTypeImage))
        assertEquals(R.drawable.priority_low, icon(row(rv, 2), R.id.taskPriorityImage))

        // Scrolling 20000 px down reaches the end of the list, which is what asks for the next
        // page.
        rv.scrollBy(0, 20_000)
        waitFor("the second page") { rv.adapter!!.itemCount == 13 }
        settle(300)
        // A second scroll after page 2 must not ask for page 3, and position 12 shows its
        // load-more view GONE.
        rv.scrollBy(0, 20_000)
        settle(300)
        assertEquals("Research first aid course", text(row(rv, 11), R.id.taskSubject))
        assertEquals(View.GONE, row(rv, 12).findViewById<View>(R.id.cl_loadMoreView).visibility)
        assertFalse(StubServer.requests.any { it.contains("tasks?page=3") })
    }

    @Test
    fun changesATaskStatusToOneTheServerLists() {
        val screen = openDetails(0)
        assertEquals("Call Adam's parents", text(screen, R.id.taskSubject))
        assertEquals("Open", text(screen, R.id.taskStatus))
        assertEquals("About lunch", text(screen, R.id.taskDetails).trim())

        val dialog = statusDialog(screen)
        assertEquals(listOf("Open", "In Progress", "Done"), items(dialog).flatMap { texts(it) })
        pick(dialog, "Done")
        waitFor("the update") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.statusUpdatedSuccessfully) }
        assertEquals("Done", text(screen, R.id.taskStatus))
        // The stub stores status_id 3 for task 701 once "Done" is picked.
        assertEquals(3, StubServer.record("tasks", 701)!!.optInt("status_id"))
    }

    @Test
    fun aRefusedStatusChangeKeepsTheOldStatus() {
        val screen = openDetails(0)
        val dialog = statusDialog(screen)
        // Removing the first stored task after the dialog has opened makes the server refuse the
        // change with "Task not found", and the screen keeps "Open".
        synchronized(StubServer.lock) { StubServer.store.getJSONArray("tasks").remove(0) }
        pick(dialog, "Done")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Task not found" }
        assertEquals("Open", text(screen, R.id.taskStatus))
    }

    @Test
    fun refreshReloadsTheTaskAndAnEmptyDescriptionStaysHidden() {
        val screen = openDetails(2)
        // The task at position 2 has an empty description, so its header is GONE both before and
        // after the refresh.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.detailsHeader).visibility)
        synchronized(StubServer.lock) { StubServer.record("tasks", 703)!!.put("subject", "Read about naps") }
        val srl = screen.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
        // as a finished swipe would.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        waitFor("the reloaded task") { text(screen, R.id.taskSubject) == "Read about naps" }
        assertEquals(R.drawable.research, icon(screen, R.id.taskTypeImage))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.detailsHeader).visibility)
    }

    @Test
    fun showsTheEmptyStateWhenThereAreNoTasks() {
        // The empty list is stored before the page opens, so the first load already finds no
        // tasks.
        synchronized(StubServer.lock) { StubServer.store.put("tasks", JSONArray()) }
        val layout = tasksLayout()
        waitFor("the empty state") { texts(layout).contains(app.getString(R.string.noTasksTitle)) }
    }

    @Test
    fun aPageThatArrivesWhileATaskIsOpenIsThereOnReturn() {
        val rv = openTasks()
        synchronized(StubServer.lock) { // the next page is still on its way when she opens a task
            rv.scrollBy(0, 20_000)
            // Inside the lock, the page-2 request is made and recorded, then a task is opened, so
            // page 2 arrives while the details are shown.
            waitFor("the request for page 2") { StubServer.requests.any { it.endsWith("/api/teachers/tasks?page=2") } }
            rv.getChildAt(0).performClick()
            waitFor("task details") { home.findViewById<View>(R.id.tasksRecyclerViewLayout) == null }
        }
        settle(1000)
        home.onBackPressed()
        waitFor("the list again") { home.findViewById<View>(R.id.tasksRecyclerViewLayout) != null }
        // rv is the RecyclerView from before the details opened. Its adapter now holds both pages,
        // 13 items.
        assertEquals(13, rv.adapter!!.itemCount)
    }

    @Test
    fun unreadableStatusAnswersStopTheSpinnerShowTheErrorAndKeepTheStatus() {
        val screen = openDetails(0)
        val spinner = screen.findViewById<View>(R.id.pb_tasksDetailsIndicator)
        val error = app.getString(R.string.errorOccurred)
        // An HTML body cannot be read as the expected answer. Here it replaces the statuses that
        // the first tap fetches from /api/options.
        StubServer.rawAnswers["GET /api/options"] = "<html><body>502 Bad Gateway</body></html>"
        screen.findViewById<ViewGroup>(R.id.taskStatusContainer).getChildAt(0).performClick()
        waitFor("the error") { ShadowToast.getTextOfLatestToast() == error && spinner.visibility == View.GONE }

        StubServer.rawAnswers.clear()
        val dialog = statusDialog(screen)
        // The latest toast already reads errorOccurred from the first part, so only a higher toast
        // count shows that the second error arrived.
        val toasts = ShadowToast.shownToastCount()
        StubServer.rawAnswers["POST /api/teachers/tasks/change-status/701"] = "<html><body>502 Bad Gateway</body></html>"
        pick(dialog, "Done")
        waitFor("the error") { ShadowToast.shownToastCount() > toasts && spinner.visibility == View.GONE }
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        assertEquals("Open", text(screen, R.id.taskStatus))
    }
}
