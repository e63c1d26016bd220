/*
 * Tests the activities tab of class Butterflies against StubServer through Robolectric, covering
 * paging, the date and child filters, details, delete, edit and recreation. ActivitiesScreens
 * holds the shared steps. openActivitiesTab builds HomeScreen and returns the tab's fragment,
 * while other helpers find rows by text, press dialog buttons, set picker values and count
 * requests. Rows are searched among a list's attached children only, so a row must be laid out
 * before row() can see it.
 */
package com.valnovia.a360daycareteacherapp

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.tabs.TabLayout
import com.valnovia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** The activities tab of class "Butterflies" (id 1), reached from Home, and the screen helpers its jobs share. */
abstract class ActivitiesScreens : AppTest() {
    /**
     * Set by openActivitiesTab or by a test's own build; every helper reaches views through it.
     */
    protected lateinit var home: HomeScreen

    /**
     * Gives the nav host's current destination id, or null; tests compare it with R.id.nav_* ids.
     */
    protected fun destination() = home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id

    protected fun openActivitiesTab(): ActivitiesFragment {
        storeTeacher()
        home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        // findViewById returns the first match, which on Home is the classes list.
        val classes = home.findViewById<RecyclerView>(R.id.rv_recyclerView)
        waitFor("the classes") { row(classes, "Butterflies") != null }
        row(classes, "Butterflies")!!.performClick()
        waitFor("the class details") { home.findViewById<TabLayout>(R.id.tabs) != null }
        home.findViewById<ViewPager>(R.id.view_pager).setCurrentItem(1, false) // a swipe to the activities tab
        val tab = home.supportFragmentManager.fragments.filterIsInstance<ActivitiesFragment>().single()
        // Sam Lee's row is expected on the first page, so its presence marks that page as shown.
        waitFor("the first page") { row(list(tab), "Sam Lee") != null }
        waitFor("the tab's menu") { home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.childMenuItem) != null }
        return tab
    }

    /**
     * requireView throws if the fragment has no view yet.
     */
    protected fun list(f: Fragment): RecyclerView = f.requireView().findViewById(R.id.rv_recyclerView)

    /** The screen shown in the navigation host once it is a [T] with its view. */
    protected inline fun <reified T : Fragment> screen(): T {
        val host = home.supportFragmentManager.findFragmentById(R.id.fl_mainFragmentView)!!
        // as? T keeps the check false until the primary navigation fragment is a T with a view, so
        // the previous screen is never returned.
        waitFor("the ${T::class.simpleName}") { (host.childFragmentManager.primaryNavigationFragment as? T)?.view != null }
        return host.childFragmentManager.primaryNavigationFragment as T
    }

    /** The shown row (a direct child of [list]) that holds [text]. */
    protected fun row(list: ViewGroup, text: String): View? = list.children.firstOrNull { hasText(it, text) }

    /**
     * Searches the view tree depth-first for a TextView whose whole text equals text; a partial
     * match does not count.
     */
    protected fun hasText(v: View, text: String): Boolean =
        (v is TextView && v.text.toString() == text) || (v is ViewGroup && v.children.any { hasText(it, text) })

    protected fun text(v: View, id: Int): String = v.findViewById<TextView>(id).text.toString()

    /**
     * Waits for the item because the shown fragment fills the toolbar menu.
     */
    protected fun clickMenu(id: Int) {
        val toolbar = home.findViewById<Toolbar>(R.id.toolbar)
        waitFor("menu item") { toolbar.menu.findItem(id) != null }
        toolbar.menu.performIdentifierAction(id, 0)
    }

    protected fun pullToRefresh(view: View) {
        val srl = view.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        // mListener is private, so reflection reads the refresh listener, and onRefresh is called
        // directly in place of a drag gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // The spinner is switched on first, as a pull leaves it, so a test can check that the
        // screen turns it off.
        srl.isRefreshing = true
        (listener.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    protected fun latestMaterialDialog(): MaterialDialog {
        // as? MaterialDialog skips a latest dialog of another type, such as a picker.
        waitFor("a dialog") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    /**
     * Only attached rows of the dialog's list are searched, so the item must be on screen.
     */
    protected fun MaterialDialog.clickItem(text: String) {
        val items = getRecyclerView()
        waitFor("list item $text") { row(items, text) != null }
        row(items, text)!!.performClick()
    }

    protected fun MaterialDialog.press(which: WhichButton) = getActionButton(which).performClick()

    /** Taps [field], which opens a date picker, and picks [date]. */
    protected fun pickDate(field: View, date: LocalDate) {
        field.performClick()
        // There is no wait here: the click must show the picker at once, or the cast fails.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are 0-based, hence monthValue - 1.
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the queued main-thread work so the field shows the picked value before the next
        // step.
        ShadowLooper.idleMainLooper()
    }

    /** Taps [field], which opens a time picker, and picks [hour]:[minute] (24-hour). */
    protected fun pickTime(field: View, hour: Int, minute: Int) {
        field.performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // updateTime takes a 24-hour hour, e.g. 16 for 4 PM.
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Counts requests that contain part anywhere, so part can be a query piece such as
     * page=2&group_id=1.
     */
    protected fun requested(part: String) = StubServer.requests.count { part in it }

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * This is a getter, so each use asks StubServer for its current day.
     */
    protected val today: LocalDate get() = StubServer.today()
}

class ActivitiesTest : ActivitiesScreens() {

    @Test
    fun listLoadsMorePagesOnScrollUntilTheLastAndPullToRefreshStartsOver() {
        val tab = openActivitiesTab()
        val first = list(tab).getChildAt(0)
        assertEquals("Temperature", text(first, R.id.activityType))
        assertEquals("10:00 AM", text(first, R.id.activityDate))
        // The first page holds 10 activities.
        assertEquals(10, tab.dataForList.size)

        list(tab).scrollBy(0, 100_000)
        // Scrolling to the end loads page 2, which brings the total to 13.
        waitFor("the second page") { tab.dataForList.size == 13 }
        assertEquals(1, requested("page=2&group_id=1"))
        // Position 13 lies just past the 13 items; the scroll is repeated inside the wait until
        // that row is laid out.
        val footer = { list(tab).findViewHolderForAdapterPosition(13)?.itemView }
        waitFor("the end of the list") { list(tab).scrollBy(0, 100_000); footer() != null }
        // A gone footer, and no page=3 request after settle, show that paging stopped after page
        // 2.
        assertEquals(View.GONE, footer()!!.visibility)
        settle()
        assertEquals(0, requested("page=3"))

        pullToRefresh(tab.requireView())
        // A second page 1 request and a list back at 10 show that the refresh started over rather
        // than appending.
        waitFor("page 1 again") { requested("page=1&group_id=1") == 2 && tab.dataForList.size == 10 }
    }

    @Test
    fun dateFilterShowsOnlyTheRangeAndRejectsAnEndBeforeTheStart() {
        val tab = openActivitiesTab()
        clickMenu(R.id.calenderMenuItem)
        val dialog = latestMaterialDialog()
        val (start, end) = dialog.view.findViewById<ViewGroup>(R.id.searchByDateCustomLayout).children.toList()
        pickDate(start, today.minusDays(1))
        // An end before the start must keep the dialog open, show dateFilterError and send
        // nothing.
        pickDate(end, today.minusDays(2))
        dialog.view.findViewById<View>(R.id.submitButton).performClick()
        assertEquals(app.getString(R.string.dateFilterError), toast())
        assertTrue(dialog.isShowing)

        pickDate(start, today.minusDays(2))
        pickDate(end, today.minusDays(1))
        dialog.view.findViewById<View>(R.id.submitButton).performClick()
        assertFalse(dialog.isShowing)
        waitFor("the filtered list") { tab.dataForList.size == 4 }
        assertEquals(1, requested("&from_date=${today.minusDays(2)}&to_date=${today.minusDays(1)}"))
        // activitiesDate holds the date, a space and then a time, so substringBefore(' ') keeps
        // only the date.
        assertEquals(setOf(today.minusDays(2), today.minusDays(1)).map { it.toString() }.toSet(),
            tab.dataForList.map { it.activitiesDate!!.substringBefore(' ') }.toSet())

        clickMenu(R.id.calenderMenuItem)
        val onlyStart = latestMaterialDialog()
        // Only the start is set, to tomorrow, so to_date goes out empty. No activity matches, so
        // the empty-state title shows.
        pickDate(onlyStart.view.findViewById<ViewGroup>(R.id.searchByDateCustomLayout).getChildAt(0), today.plusDays(1))
        onlyStart.view.findViewById<View>(R.id.submitButton).performClick()
        waitFor("the empty state") { hasText(tab.requireView(), app.getString(R.string.noActivitiesTitle)) }
        assertEquals(1, requested("&from_date=${today.plusDays(1)}&to_date="))
    }

    @Test
    fun childFilterShowsOnlyThePickedChildrensActivities() {
        val tab = openActivitiesTab()
        clickMenu(R.id.childMenuItem)
        val dialog = latestMaterialDialog()
        dialog.clickItem("Adam Smith")
        dialog.clickItem("Nora Khan")
        dialog.press(WhichButton.POSITIVE)
        waitFor("the filtered list") { tab.dataForList.size == 5 }
        // Children are sent as indexed child_id parameters in the order tapped: 101 for Adam, then
        // 104 for Nora.
        assertEquals(1, requested("&child_id[0]=101&child_id[1]=104"))
        assertEquals(setOf("Adam Smith", "Nora Khan"), tab.dataForList.map { it.childName }.toSet())
    }

    @Test
    fun rowOpensItsDetailsAndPullToRefreshReloadsThem() {
        val tab = openActivitiesTab()
        row(list(tab), "Lina Haddad")!!.performClick()
        val details = screen<ActivitiesDetailsFragment>().requireView()
        assertEquals("Lina Haddad", text(details, R.id.titleChildName))
        assertEquals("Nap", text(details, R.id.activityTitle))
        assertEquals("$today 1:15 PM", text(details, R.id.activityDate))
        // trim() drops whitespace the description view keeps around the note text.
        assertEquals("Slept quickly", text(details, R.id.activityDescription).trim())

        // The note is stored as HTML, and the refreshed view must show only its text.
        synchronized(StubServer.lock) { StubServer.record("activities", 502)!!.put("notes", "<p>Woke up happy</p>") }
        pullToRefresh(details)
        waitFor("the reloaded details") { text(details, R.id.activityDescription).trim() == "Woke up happy" }
    }

    @Test
    fun deleteAsksFirstRemovesOnConfirmAndShowsTheServersRefusal() {
        val tab = openActivitiesTab()
        row(list(tab), "Sam Lee")!!.findViewById<View>(R.id.delete).performClick()
        latestMaterialDialog().press(WhichButton.NEGATIVE)
        settle()
        assertNotNull(StubServer.record("activities", 503))

        row(list(tab), "Sam Lee")!!.findViewById<View>(R.id.delete).performClick()
        latestMaterialDialog().press(WhichButton.POSITIVE)
        waitFor("the reloaded list") { text(list(tab).getChildAt(0), R.id.childName) == "Lina Haddad" }
        assertNull(StubServer.record("activities", 503))
        assertEquals(app.getString(R.string.deleteActivitySuccessMessage), toast())

        // meanwhile the activity's child moved to a class that is not hers
        synchronized(StubServer.lock) { StubServer.record("activities", 502)!!.put("child_id", 301) }
        row(list(tab), "Lina Haddad")!!.findViewById<View>(R.id.delete).performClick()
        latestMaterialDialog().press(WhichButton.POSITIVE)
        waitFor("the refusal") { toast() == "Activity not found" }
        // After the refusal the refresh spinner must be off.
        assertFalse(tab.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing)
    }

    @Test
    fun editShowsEachFieldsSavedValueAndPostsTheChanges() {
        val tab = openActivitiesTab()
        // row() sees only attached children, so Maya's row is scrolled into view first.
        list(tab).scrollToPosition(5)
        waitFor("the daily report's row") { row(list(tab), "Maya Rossi") != null }
        row(list(tab), "Maya Rossi")!!.findViewById<View>(R.id.edit).performClick()
        val form = screen<AddActivityFragment>().requireView()
        val custom = form.findViewById<ViewGroup>(R.id.customFields)
        // Six custom fields are expected once the saved report has loaded.
        waitFor("the saved values") { custom.childCount == 6 }
        val fixed = form.findViewById<ViewGroup>(R.id.fixedFields)
        assertEquals(today.minusDays(2).toString(), text(fixed.getChildAt(0), R.id.tv_dateValueLabel))
        assertEquals("4:30 PM", text(fixed.getChildAt(1), R.id.tv_dateValueLabel))
        val note = form.findViewById<View>(R.id.otherFields).findViewById<EditText>(R.id.eet_textFieldEditText)
        assertEquals("Good day", note.text.toString().trim())
        val box = { i: Int -> custom.getChildAt(i).findViewById<EditText>(R.id.eet_textFieldEditText) }
        // The first three custom fields are text boxes; 3 is the saved water cups value.
        assertEquals(listOf("Great day", "Played outside", "3"), (0..2).map { box(it).text.toString() })
        assertEquals("Happy", text(custom.getChildAt(3), R.id.tv_labelValue))
        assertTrue(hasText(custom.getChildAt(4), "Blocks") && hasText(custom.getChildAt(4), "Music"))
        assertEquals("4:30 PM", text(custom.getChildAt(5), R.id.tv_dateValueLabel))

        custom.getChildAt(3).performClick()
        latestMaterialDialog().clickItem("Calm")
        box(2).setText("4")
        note.setText("Tired by the end")
        clickMenu(R.id.submit)
        waitFor("back on the class") { destination() == R.id.nav_classes_details }
        assertEquals(app.getString(R.string.activityEditedSuccessMessage), toast())
        val saved = StubServer.record("activities", 507)!!
        assertEquals("Tired by the end", saved.getString("notes"))
        // type_id stays 6, and other keeps each field under its key. Text fields are stored as
        // strings, the mood as an object with id 11, and the games as objects with ids 13 and 16.
        assertEquals(6, saved.getInt("type_id"))
        val other = saved.getJSONObject("other")
        assertEquals(listOf("Great day", "Played outside", "4", "4:30 PM"),
            listOf("report_title", "report_body", "report_water_cups", "report_pickup").map { other.getString(it) })
        assertEquals(11, other.getJSONObject("report_mood").getInt("id"))
        assertEquals("[13, 16]", other.getJSONArray("report_games").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }.toString())
    }

    @Test
    fun theTabStillShowsItsClassAfterTheScreenIsRecreated() {
        // Builds Home itself so the controller is kept for recreate().
        storeTeacher()
        val controller = Robolectric.buildActivity(HomeScreen::class.java).setup()
        home = controller.get()
        val classes = home.findViewById<RecyclerView>(R.id.rv_recyclerView)
        waitFor("the classes") { row(classes, "Butterflies") != null }
        row(classes, "Butterflies")!!.performClick()
        waitFor("the class details") { home.findViewById<ViewPager>(R.id.view_pager) != null }
        home.findViewById<ViewPager>(R.id.view_pager).setCurrentItem(1, false)
        // There is one first-page request before recreation; the last assertion expects exactly
        // one more after it.
        waitFor("the first page") { requested("activities?page=1&group_id=1") == 1 }
        settle()
        controller.recreate() // e.g. the phone is turned
        home = controller.get()
        val tab = home.supportFragmentManager.fragments.filterIsInstance<ActivitiesFragment>().single()
        waitFor("the class's activities again") { tab.view != null && row(list(tab), "Sam Lee") != null }
        assertEquals(2, requested("activities?page=1&group_id=1"))
    }
}
