/*
 * Drives the notifications screen of HomeScreen under Robolectric against the stub server. Each
 * test stores the teacher, opens the screen through the drawer menu and waits for rows. It then
 * acts on rows and checks the screen, toasts, dialogs and the server's request log and records.
 * The private helpers read the screen back: page finds its layout, list its RecyclerView, rows
 * joins each shown row's title, description and date, and row scrolls a position into view before
 * returning it. Tests that hold StubServer.lock keep the server's answers waiting while the screen
 * moves on.
 */
package com.valnovia.a360daycareteacherapp

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.navigation.NavigationView
import com.valnovia.stubserver.StubServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class NotificationsTest : AppTest() {
    private fun openNotifications(): HomeScreen {
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        // Selecting the drawer item by id navigates as a tap would; callers still wait for rows,
        // because the first page arrives later.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_notification_fragment, 0)
        return home
    }

    /**
     * Null while another destination is shown, which rows and the later tests use to tell whether
     * the notifications screen is present.
     */
    private fun page(home: HomeScreen): View? = home.findViewById(R.id.notificationsRecyclerViewLayout)

    /**
     * The !! fails when the page is absent, so call this only once page is known to be shown.
     */
    private fun list(home: HomeScreen): RecyclerView = page(home)!!.findViewById(R.id.rv_recyclerView)

    /** The rows on screen: "title | content | date". */
    private fun rows(home: HomeScreen): List<String> = if (page(home) == null) emptyList() else list(home).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(R.id.notificationTitle) != null }
            .map { row -> listOf(R.id.notificationTitle, R.id.notificationDescription, R.id.notificationDate)
                .joinToString(" | ") { row.findViewById<TextView>(it).text.toString() } }
    }

    private fun row(home: HomeScreen, position: Int): View {
        // scrollToPosition lays the row out only on a later pass, so the view holder is awaited
        // before it is read; positions count the load-more footer too.
        waitFor("the list") { page(home) != null }
        list(home).scrollToPosition(position)
        waitFor("row $position") { list(home).findViewHolderForAdapterPosition(position) != null }
        return list(home).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Fails when the latest dialog is missing or is not a MaterialDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Compared with navigation ids to tell which screen a click opened.
     */
    private fun destination(home: HomeScreen) = home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id

    @Test
    fun listsTheTeachersNotificationsAndLoadsTheNextPageAtTheEnd() {
        storeTeacher()
        val home = openNotifications()
        waitFor("the first page") { rows(home).isNotEmpty() }
        assertEquals("New post | Spring party | ${StubServer.today()} 17:00", rows(home)[0])
        assertEquals(11, list(home).adapter!!.itemCount) // 10 rows and the load-more footer
        list(home).scrollBy(0, 10_000)
        // Page 2 adds two notifications: 10 + 2 rows plus the footer gives 13, so rows sit at
        // positions 0 to 11 and the footer at 12.
        waitFor("the second page") { list(home).adapter!!.itemCount == 13 }
        assertTrue(StubServer.requests.any { it.endsWith("/api/notifications?page=2") })
        assertEquals("Update allergy list", texts(row(home, 11))[1])
        // On the last page the footer row stays but its load-more view is GONE.
        assertEquals(View.GONE, row(home, 12).findViewById<View>(R.id.cl_loadMoreView).visibility)
        // A further scroll to the end must not ask for page 3 once the last page is in; settle
        // gives any such request time to show up before the check.
        list(home).scrollBy(0, 10_000)
        settle()
        assertTrue(StubServer.requests.none { it.contains("page=3") })
    }

    @Test
    fun deletesANotificationOnlyAfterConfirmation() {
        storeTeacher()
        val home = openNotifications()
        waitFor("the list") { rows(home).isNotEmpty() }
        row(home, 0).findViewById<View>(R.id.notificationDelete).performClick()
        // The first tap is cancelled with the negative button, and the DELETE count below must
        // still be 1, so cancelling must send nothing.
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        row(home, 0).findViewById<View>(R.id.notificationDelete).performClick()
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        // After the delete the list reloads and the former second row becomes the first.
        waitFor("the reloaded list") { rows(home).firstOrNull()?.contains("Story time") == true }
        assertEquals(home.getString(R.string.notificationDeletedSuccessfully), ShadowToast.getTextOfLatestToast())
        // Record 1001 is the notification behind the first row; the next test edits the same
        // record.
        assertNull(StubServer.record("notifications", 1001))
        assertEquals(1, StubServer.requests.count { it.startsWith("DELETE") })
    }

    @Test
    fun aFailedDeleteShowsTheServersMessageAndKeepsTheRow() {
        storeTeacher()
        val home = openNotifications()
        waitFor("the list") { rows(home).isNotEmpty() }
        // Gives record 1001 another user_id under the lock, so the stub server refuses the delete
        // with "Notification not found" while the row still shows.
        synchronized(StubServer.lock) { StubServer.record("notifications", 1001)!!.put("user_id", 8) }
        row(home, 0).findViewById<View>(R.id.notificationDelete).performClick()
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("the error") { ShadowToast.getTextOfLatestToast() == "Notification not found" }
        assertNotNull(StubServer.record("notifications", 1001))
        assertTrue(rows(home)[0].contains("Spring party"))
    }

    @Test
    fun aNotificationOpensItsPostEventOrTask() {
        storeTeacher()
        val home = openNotifications()
        waitFor("the list") { rows(home).isNotEmpty() }
        // Rows 0, 1 and 2 are a post, an event and a task; each click navigates to the matching
        // details screen, and back returns to the list.
        row(home, 0).performClick()
        assertEquals(R.id.nav_news_details_fragment, destination(home))
        waitFor("the post") { home.findViewById<TextView>(R.id.newsTitle)?.text.toString() == "Spring party" }
        home.onBackPressed()
        row(home, 1).performClick()
        assertEquals(R.id.nav_event_details_fragment, destination(home))
        waitFor("the event") { home.findViewById<TextView>(R.id.eventTitle)?.text.toString() == "Story time" }
        home.onBackPressed()
        row(home, 2).performClick()
        assertEquals(R.id.nav_task_details, destination(home))
        waitFor("the task") { home.findViewById<TextView>(R.id.taskSubject)?.text.toString() == "Call Adam's parents" }
        home.onBackPressed()
        row(home, 9).performClick() // "Welcome", of a type without details
        assertEquals(home.getString(R.string.noTypeAvailable), ShadowToast.getTextOfLatestToast())
        // For a type without details only a toast shows, and the destination stays the
        // notifications list.
        assertEquals(R.id.nav_notification_fragment, destination(home))
    }

    @Test
    fun showsTheEmptyStateWhenThereAreNone() {
        storeTeacher()
        // Empties the stored notifications before the screen opens, so the first page comes back
        // with nothing.
        synchronized(StubServer.lock) { StubServer.store.put("notifications", JSONArray()) }
        val home = openNotifications()
        waitFor("the empty state") { texts(page(home)).contains(home.getString(R.string.noNotifications)) }
    }

    @Test
    fun aLapsedSessionShowsTheUnauthorizedStateAndLogsOut() {
        storeTeacher()
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        // Waiting for the classes list lets the home screen's own requests be answered before the
        // token is removed.
        waitFor("the classes") { home.findViewById<View>(R.id.classesRecyclerViewLayout).findViewById<RecyclerView>(R.id.rv_recyclerView).adapter != null }
        // Removing the app's token from the server's tokens makes the next request fail as
        // unauthorized.
        synchronized(StubServer.lock) { StubServer.store.getJSONObject("tokens").remove(app.userToken) }
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_notification_fragment, 0)
        waitFor("the unauthorized state") { texts(page(home)).contains(home.getString(R.string.anothorizedtitle)) }
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        // nextStarted is polled until it yields null; any passes as soon as one started intent
        // targets LoginActivity.
        assertTrue(generateSequence { nextStarted(home) }.any { it.component?.className == LoginActivity::class.java.name })
        // The DAO read runs through offMain; the stored user must be gone after the dialog's
        // positive button.
        waitFor("the stored user removed") { offMain { dao().getUser() } == null }
    }

    @Test
    fun aNextPageThatFailedIsAskedForAgainOnTheNextScroll() {
        storeTeacher()
        val home = openNotifications()
        waitFor("the first page") { rows(home).isNotEmpty() }
        StubServer.stop() // no connection
        list(home).scrollBy(0, 10_000)
        // The safe cast keeps the wait from throwing while no MaterialDialog exists yet.
        waitFor("the connection error") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        assertTrue(texts(dialog().view).contains(home.getString(R.string.unableToConnect)))
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        StubServer.start()
        // Scrolling back a little and then to the end again makes the list reach its end anew,
        // which is what asks for the next page.
        list(home).scrollBy(0, -500)
        list(home).scrollBy(0, 10_000)
        waitFor("the second page") { list(home).adapter!!.itemCount == 13 }
        // Exactly two notification GETs are expected: the attempt made while the server was
        // stopped is not among the recorded requests, and the retry asks for page 2 again, not
        // page 3.
        assertEquals(listOf("page=1", "page=2"), StubServer.requests.filter { it.startsWith("GET /api/notifications") }.map { it.substringAfter("?") })
    }

    @Test
    fun aPageThatArrivesWhileANotificationIsOpenIsThereOnReturn() {
        storeTeacher()
        val home = openNotifications()
        waitFor("the first page") { rows(home).isNotEmpty() }
        synchronized(StubServer.lock) { // the next page is still on its way when she opens a notification
            list(home).scrollBy(0, 10_000)
            waitFor("the request for page 2") { StubServer.requests.any { it.endsWith("/api/notifications?page=2") } }
            row(home, 0).performClick()
            // page(home) == null confirms the list's view is gone before the lock is released and
            // page 2 is answered.
            waitFor("the post's screen") { destination(home) == R.id.nav_news_details_fragment && page(home) == null }
        }
        waitFor("the post") { home.findViewById<TextView>(R.id.newsTitle)?.text.toString() == "Spring party" }
        settle()
        home.onBackPressed()
        waitFor("the list again") { page(home) != null }
        // 13 items means the page that answered while the post was open is in the list on return:
        // 10 + 2 rows and the footer.
        assertEquals(13, list(home).adapter!!.itemCount)
    }
}
