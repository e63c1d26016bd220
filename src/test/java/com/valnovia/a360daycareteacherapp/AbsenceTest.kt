/*
 * Drives the absence tab of the first class and the add-absence screen through Robolectric against
 * StubServer. Each test checks the rows shown, the requests sent and the records stored. Every
 * test builds HomeScreen, mostly through openAbsenceTab or openAddAbsence, then acts on views,
 * dialogs and toolbar items. It then checks StubServer.requests, the store's records or the latest
 * toast. Several tests change StubServer.store inside synchronized(StubServer.lock), so the
 * server's answer differs from what the screen already shows.
 */
package com.valnovia.a360daycareteacherapp

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.date.DatePicker
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.valnovia.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import nl.komponents.kovenant.Kovenant

/**
 * The tests share AppTest's storeTeacher, waitFor, settle and app. The home field is set anew by
 * each test, either through the open helpers or through its own activity build.
 */
class AbsenceTest : AppTest() {
    private lateinit var home: HomeScreen
    /**
     * This is a getter, so each use asks StubServer for its current day. Every date in the pickers
     * and assertions is built from it, e.g. today.minusDays(13).
     */
    private val today get() = StubServer.today()

    private fun nav() = home.findNavController(R.id.fl_mainFragmentView)
    /**
     * The tab and the add screen use the same inner list id, so the list is looked up under the
     * given root to get the right one.
     */
    private fun list(root: View) = root.findViewById<View>(R.id.absenceStudentRecyclerViewLayout).findViewById<RecyclerView>(R.id.rv_recyclerView)
    /**
     * Returns -1 while the list has no adapter, so a wait such as count(tab) == 11 cannot pass on
     * a list that is not set up yet.
     */
    private fun count(root: View) = list(root).adapter?.itemCount ?: -1
    /**
     * Scrolls first because RecyclerView only has view holders for laid-out positions. The wait is
     * what lets the !! below hold.
     */
    private fun row(root: View, i: Int): View {
        list(root).scrollToPosition(i)
        waitFor("row $i") { list(root).findViewHolderForAdapterPosition(i) != null }
        return list(root).findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun name(root: View, i: Int) = row(root, i).findViewById<TextView>(R.id.childName).text.toString()
    /**
     * Keeps only the absence list reads; the paging and filter tests compare their query strings.
     */
    private fun absenceRequests() = StubServer.requests.filter { it.startsWith("GET /api/teachers/absences") }

    /**
     * Waits for the item because the shown fragment fills the toolbar menu, which may not have
     * happened yet. performIdentifierAction then runs the item as a tap would.
     */
    private fun menu(id: Int) {
        val toolbar = home.findViewById<Toolbar>(R.id.toolbar)
        waitFor("menu item") { toolbar.menu.findItem(id) != null }
        toolbar.menu.performIdentifierAction(id, 0)
    }

    /**
     * The cast throws if the latest showing dialog is not a MaterialDialog, e.g. a
     * DatePickerDialog.
     */
    private fun dialog(): MaterialDialog {
        waitFor("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    private fun pick(field: View, date: LocalDate) {
        field.performClick()
        waitFor("date picker") { ShadowDialog.getLatestDialog() is DatePickerDialog }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months count from 0, so a monthValue of 3 is passed as 2.
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The label is expected to read exactly what LocalDate.toString gives (yyyy-MM-dd).
        waitFor("date set") { field.findViewById<TextView>(R.id.tv_dateValueLabel).text.toString() == date.toString() }
    }

    /** Home → the first class (Butterflies, id 1) → its absence tab, with the first page shown. */
    private fun openAbsenceTab(): View {
        storeTeacher()
        home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        val classes = home.findViewById<View>(R.id.classesRecyclerViewLayout).findViewById<RecyclerView>(R.id.rv_recyclerView)
        waitFor("classes") { classes.findViewHolderForAdapterPosition(0) != null }
        classes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("class details") { home.findViewById<TabLayout>(R.id.tabs) != null }
        // a tab tap scrolls the pager smoothly, which needs drawing; the jump lands on the same page
        home.findViewById<ViewPager>(R.id.view_pager).setCurrentItem(2, false)
        // single() fails unless the pager holds exactly one AbsenceFragment; its view is the root
        // the list helpers search under.
        val tab = home.supportFragmentManager.fragments.filterIsInstance<AbsenceFragment>().single().requireView()
        // The first page is expected to give 11 rows; the later tests start from this state.
        waitFor("first page") { count(tab) == 11 }
        // The filters are reached through the toolbar, so the tab is returned only once
        // childMenuItem is in the menu.
        waitFor("the tab's filters") { home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.childMenuItem) != null }
        return tab
    }

    /** The tab's add button → the add-absence screen, with the ready children of today (Yusuf is absent). */
    private fun openAddAbsence(): View {
        openAbsenceTab().findViewById<FloatingActionButton>(R.id.fab).performClick()
        waitFor("add absence") { home.findViewById<TextView>(R.id.selectedDate) != null }
        // The screen's root is taken as the grandparent of its date label, so this depends on how
        // deeply that label is nested in the layout.
        val add = home.findViewById<TextView>(R.id.selectedDate).parent.parent as View
        // Row indices in the add tests refer to this grid: five ready children with Adam Smith
        // first.
        waitFor("ready children of today") { count(add) == 5 && gridName(add, 0) == "Adam Smith" }
        return add
    }

    private fun gridName(add: View, i: Int) = row(add, i).findViewById<TextView>(R.id.studentFullName).text.toString()

    @Test
    fun listsAClassAbsencesPageByPageUntilTheLastPage() {
        val tab = openAbsenceTab()
        assertEquals("Yusuf Ali", name(tab, 0))
        assertEquals(today.toString(), row(tab, 0).findViewById<TextView>(R.id.absenceDate).text.toString())
        // Exactly one list request has been sent so far, for page 1 of group 1.
        assertEquals(listOf("GET /api/teachers/absences?group_id=1&page=1"), absenceRequests())

        // 20_000 pixels is far past the end of a page, so the scroll reaches the bottom and the
        // next page is requested.
        list(tab).scrollBy(0, 20_000)
        waitFor("second page") { count(tab) == 12 }
        list(tab).scrollBy(0, 20_000)
        assertEquals("Nora Khan", name(tab, 10))
        // After the second scroll reaches the bottom, settle gives any further load time to start.
        // The request list then shows that no page 3 was asked for.
        settle()
        assertEquals(listOf("page=1", "page=2"), absenceRequests().map { it.substringAfter("&") })
    }

    @Test
    fun aFailedPageLoadShowsTheSessionDialogAndKeepsTheList() {
        val tab = openAbsenceTab()
        // An empty tokens object goes into the store, so the page 2 request is expected to be
        // refused. The test checks that the unauthorized dialog shows and the 11 rows stay.
        synchronized(StubServer.lock) { StubServer.store.put("tokens", JSONObject()) }
        list(tab).scrollBy(0, 20_000)
        val expired = dialog()
        assertEquals(app.getString(R.string.anothorizedtitle), expired.view.titleLayout.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title).text.toString())
        assertEquals(11, count(tab))
        assertTrue(absenceRequests().last().endsWith("page=2"))
    }

    @Test
    fun filtersByChildThenByDateRange() {
        val tab = openAbsenceTab()
        menu(R.id.childMenuItem)
        val children = dialog()
        val rows = children.getRecyclerView()
        waitFor("children") { rows.findViewHolderForAdapterPosition(4) != null }
        // Row 4 of the child dialog is expected to be Yusuf Ali, whose id 105 is then sent as
        // child_id[0].
        assertEquals("Yusuf Ali", (rows.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_title)).text.toString())
        rows.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        children.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("child filtered") { count(tab) == 3 && name(tab, 1) == "Yusuf Ali" }
        assertEquals("Yusuf Ali", name(tab, 0))
        assertTrue(absenceRequests().last().endsWith("&child_id[0]=105"))

        menu(R.id.calenderMenuItem)
        val range = dialog().getCustomView().findViewById<ViewGroup>(R.id.searchByDateCustomLayout)
        // The range runs from 13 days ago to yesterday, so today's absence drops out. Two rows are
        // expected, the first dated 12 days ago, and the child filter stays in the query.
        pick(range.getChildAt(0), today.minusDays(13))
        pick(range.getChildAt(1), today.minusDays(1))
        range.rootView.findViewById<Button>(R.id.submitButton).performClick()
        waitFor("dates filtered") {
            count(tab) == 2 && row(tab, 0).findViewById<TextView>(R.id.absenceDate).text.toString() == today.minusDays(12).toString()
        }
        assertTrue(absenceRequests().last().endsWith("&child_id[0]=105&from_date=${today.minusDays(13)}&to_date=${today.minusDays(1)}"))
    }

    @Test
    fun deletesAnAbsenceOnlyOnceConfirmed() {
        val tab = openAbsenceTab()
        row(tab, 0).findViewById<View>(R.id.delete).performClick()
        // Cancelling must leave record 602 in the store and send no DELETE.
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        settle()
        assertNotNull(StubServer.record("absences", 602))
        assertFalse(StubServer.requests.any { it.startsWith("DELETE") })

        row(tab, 0).findViewById<View>(R.id.delete).performClick()
        val confirm = dialog()
        assertEquals(app.getString(R.string.deleteAbcenseConfirmationMessage), confirm.view.contentLayout.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())
        confirm.getActionButton(WhichButton.POSITIVE).performClick()
        // A second list request, a full first page and Adam Smith now first show that the list was
        // reloaded after the delete.
        waitFor("reloaded") { absenceRequests().size == 2 && count(tab) == 11 && name(tab, 0) == "Adam Smith" }
        assertNull(StubServer.record("absences", 602))
        assertTrue(StubServer.requests.contains("DELETE /api/teachers/absences/602"))
        assertEquals(app.getString(R.string.notificationDeletedSuccessfully), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletingAnAbsenceAlreadyGoneShowsTheServerMessage() {
        val tab = openAbsenceTab()
        synchronized(StubServer.lock) {
            val all = StubServer.store.getJSONArray("absences")
            // Removes absence 602 by its index, so the screen still shows a row the server no
            // longer has. first() throws if 602 is not in the array.
            all.remove((0 until all.length()).first { all.getJSONObject(it).optInt("id") == 602 })
        }
        row(tab, 0).findViewById<View>(R.id.delete).performClick()
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() == "Absence not found" }
    }

    @Test
    fun aRowOpensTheAbsentChildsOwnDetails() {
        val tab = openAbsenceTab()
        // Row 0 is Yusuf's absence, so the tap must open the details of child 105.
        row(tab, 0).performClick()
        waitFor("child details") { nav().currentDestination?.id == R.id.nav_student_details }
        waitFor("child name") { home.findViewById<TextView>(R.id.studentName)?.text?.toString() == "Yusuf Ali" }
        assertTrue(StubServer.requests.contains("GET /api/teachers/children/105"))
    }

    @Test
    fun addsAnAbsenceForPickedReadyChildrenOnAChosenDate() {
        val add = openAddAbsence()
        // Apply with nothing ticked must only show a toast and send no POST.
        menu(R.id.apply)
        assertEquals(app.getString(R.string.noStudentSelected), ShadowToast.getTextOfLatestToast())
        assertFalse(StubServer.requests.any { it.startsWith("POST") })

        add.findViewById<View>(R.id.editDate).performClick()
        val calendar = dialog()
        // DatePicker.setDate is given a Calendar, whose month is 0-based, hence monthValue - 1
        // below.
        val yesterday = today.minusDays(1)
        (calendar.getCustomView() as DatePicker).setDate(Calendar.getInstance().apply { set(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth) }, false)
        calendar.getActionButton(WhichButton.POSITIVE).performClick()
        // Adam was absent yesterday, Yusuf is ready again
        waitFor("ready children of yesterday") { add.findViewById<TextView>(R.id.selectedDate).text.toString() == "$yesterday" && count(add) == 5 && gridName(add, 0) == "Lina Haddad" }
        assertTrue(StubServer.requests.contains("GET /api/teachers/children/ready?group_id=1&date=$yesterday"))

        // Rows 0 and 1 of yesterday's grid are ticked; the stored records show they are children
        // 102 and 103.
        row(add, 0).performClick()
        row(add, 1).performClick()
        menu(R.id.apply)
        val note = dialog()
        note.getCustomView().findViewById<TextInputLayout>(R.id.comment).editText!!.setText("Flu")
        note.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("back on the class") { nav().currentDestination?.id == R.id.nav_classes_details }
        assertEquals(app.getString(R.string.absenceSuccessMessage), ShadowToast.getTextOfLatestToast())
        // Only records for yesterday with the comment Flu are counted, so absences seeded earlier
        // are left out.
        val added = StubServer.records("absences").filter { it.optString("date") == yesterday.toString() && it.optString("comment") == "Flu" }
        assertEquals(setOf(102, 103), added.map { it.optInt("child_id") }.toSet())
    }

    @Test
    fun addingForAChildMarkedAbsentMeanwhileShowsTheServerMessage() {
        val add = openAddAbsence()
        row(add, 0).performClick()
        synchronized(StubServer.lock) {
            // Adam (child 101) gets an absence for today after being ticked, so the POST is
            // expected to be refused with the server's message.
            StubServer.store.getJSONArray("absences").put(JSONObject().put("id", 700).put("child_id", 101).put("date", "$today").put("comment", ""))
        }
        menu(R.id.apply)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("server message") { ShadowToast.getTextOfLatestToast() == "Adam Smith already marked absent on $today." }
        // The screen stays on add-absence, and only the seeded record exists for Adam today.
        assertEquals(R.id.nav_add_absence, nav().currentDestination?.id)
        assertEquals(1, StubServer.records("absences").count { it.optInt("child_id") == 101 && it.optString("date") == "$today" })
    }

    @Test
    fun theTabStillShowsItsClassAfterTheScreenIsRecreated() {
        // Builds the activity itself so the controller is kept for recreate().
        storeTeacher()
        val controller = Robolectric.buildActivity(HomeScreen::class.java).setup()
        home = controller.get()
        val classes = home.findViewById<View>(R.id.classesRecyclerViewLayout).findViewById<RecyclerView>(R.id.rv_recyclerView)
        waitFor("classes") { classes.findViewHolderForAdapterPosition(0) != null }
        classes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("class details") { home.findViewById<TabLayout>(R.id.tabs) != null }
        home.findViewById<ViewPager>(R.id.view_pager).setCurrentItem(2, false)
        // There is one list request before recreation; the last assertion expects exactly one more
        // after it.
        waitFor("first page") { absenceRequests().size == 1 }
        settle()
        controller.recreate() // e.g. the phone is turned
        home = controller.get()
        val tab = home.supportFragmentManager.fragments.filterIsInstance<AbsenceFragment>().single()
        waitFor("the class's absences again") { tab.view != null && count(tab.requireView()) == 11 }
        // Both requests are for page 1 of group 1, so the recreated tab asked again for the same
        // class.
        assertEquals(List(2) { "GET /api/teachers/absences?group_id=1&page=1" }, absenceRequests())
    }

    /**
     * Reads the tick as the row is bound now, so a reused row shows whether binding set its own
     * state.
     */
    private fun ticked(add: View, i: Int) = row(add, i).findViewById<CheckBox>(R.id.checkBox).isChecked

    private fun pickDay(add: View, day: LocalDate) {
        add.findViewById<View>(R.id.editDate).performClick()
        val calendar = dialog()
        (calendar.getCustomView() as DatePicker).setDate(Calendar.getInstance().apply { set(day.year, day.monthValue - 1, day.dayOfMonth) }, false)
        calendar.getActionButton(WhichButton.POSITIVE).performClick()
    }

    /**
     * Fills the comment dialog that apply opened and waits for the return to class details, which
     * follows a successful add.
     */
    private fun submit(comment: String) {
        val note = dialog()
        note.getCustomView().findViewById<TextInputLayout>(R.id.comment).editText!!.setText(comment)
        note.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("back on the class") { nav().currentDestination?.id == R.id.nav_classes_details }
    }

    /**
     * Gives the child ids of records with this comment; each test uses its own comment so its
     * records stand apart.
     */
    private fun addedFor(comment: String) = StubServer.records("absences").filter { it.optString("comment") == comment }.map { it.optInt("child_id") }.toSet()

    @Test
    fun aChildTickedThenScrolledOffScreenIsAddedAndOtherRowsShowTheirOwnTick() {
        val add = openAddAbsence()
        list(add).setItemViewCacheSize(0) // rows scrolled off are rebound at once, as in a longer list
        row(add, 0).performClick()
        // Only row 0 was tapped, so rows 3 and 4 must stay unticked while row 0 keeps its tick.
        assertFalse(ticked(add, 4))
        assertFalse(ticked(add, 3))
        assertTrue(ticked(add, 0))
        list(add).scrollToPosition(4)
        // With row 0's holder gone, its view can be rebound to another child, yet child 101 must
        // still be sent.
        waitFor("Adam off screen") { list(add).findViewHolderForAdapterPosition(0) == null }
        menu(R.id.apply)
        submit("Scrolled")
        assertEquals(setOf(101), addedFor("Scrolled"))
    }

    @Test
    fun applyingAgainAfterCancellingSendsOnlyTheNewPick() {
        val add = openAddAbsence()
        row(add, 0).performClick()
        menu(R.id.apply)
        // The cancelled dialog sends nothing. The second tap on row 0 unticks Adam, so only 102 is
        // posted.
        dialog().cancel()
        row(add, 0).performClick()
        row(add, 1).performClick()
        menu(R.id.apply)
        submit("Second")
        assertEquals(setOf(102), addedFor("Second"))
    }

    @Test
    fun applyBeforeTheChildrenLoadSaysNoneIsSelected() {
        openAbsenceTab().findViewById<FloatingActionButton>(R.id.fab).performClick()
        // Apply is tapped while the lock is held, after the ready-children request is recorded.
        // The toast shows the tap found no child selected.
        synchronized(StubServer.lock) {
            waitFor("the children asked for") { StubServer.requests.any { it.startsWith("GET /api/teachers/children/ready") } }
            menu(R.id.apply)
        }
        assertEquals(app.getString(R.string.noStudentSelected), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scrollingWhileAnotherDayLoadsShowsNoStaleRows() {
        val add = openAddAbsence()
        // With the lock held, a new day is picked and the list scrolled. After 300 ms the list
        // must have no rows rather than the previous day's.
        synchronized(StubServer.lock) {
            pickDay(add, today.minusDays(1))
            list(add).scrollBy(0, 1000)
            settle(300)
            assertEquals(0, list(add).childCount)
        }
        // Once the lock is released, the new day's five children are expected, with Lina Haddad
        // first.
        waitFor("ready children of yesterday") { count(add) == 5 && gridName(add, 0) == "Lina Haddad" }
    }

    @Test
    fun leavingWhileTheChildrenLoadKeepsTheAppRunning() {
        val add = openAddAbsence()
        val gate = CountDownLatch(1)
        Kovenant.context.callbackContext.dispatcher.offer { gate.await() } // holds the answer's handler
        pickDay(add, today.minusDays(1))
        waitFor("the answer") { StubServer.requests.contains("GET /api/teachers/children/ready?group_id=1&date=${today.minusDays(1)}") }
        settle()
        // Releasing the latch lets the held callbacks run, and the back press follows while the
        // screen update is pending.
        gate.countDown()
        Thread.sleep(300) // the handler posts its screen update
        home.onBackPressed()
        // Runs the pending fragment transactions now so the destination check sees the back
        // navigation.
        home.supportFragmentManager.findFragmentById(R.id.fl_mainFragmentView)!!.childFragmentManager.executePendingTransactions()
        settle()
        assertEquals(R.id.nav_classes_details, nav().currentDestination?.id)
    }
}
