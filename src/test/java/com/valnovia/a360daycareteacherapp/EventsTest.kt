/*
 * Exercises the events calendar screen against StubServer. Each test launches home, can change the
 * server store before the drawer opens the events screen, and then reads the calendar's day views
 * and the event rows under eventsContainer. For this month, the expected marks and titles come
 * from the store through StubServer.records. For the neighbouring months they are fixed day sets.
 * Store edits are made under StubServer.lock, and holding that lock also holds back the server's
 * answers, as one test relies on.
 */
package com.valnovia.a360daycareteacherapp

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.valnovia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.YearMonth

class EventsTest : AppTest() {
    /**
     * Set by openEvents. rows() and the lookups in the tests read it, so openEvents must run first
     * in each test.
     */
    private lateinit var home: HomeScreen
    /**
     * Captured when the test instance is created, so every comparison with this month uses the
     * same value even if the clock moves on during the test.
     */
    private val thisMonth = YearMonth.now()

    /**
     * beforeOpening runs after launchHome but before the drawer opens the screen, so a change to
     * the store, such as dropping the token, already applies to the first month request.
     */
    private fun openEvents(beforeOpening: () -> Unit = {}): View {
        home = launchHome()
        beforeOpening()
        return home.openFromDrawer(R.id.nav_event_fragment, R.id.eventsCalendar)
    }

    /**
     * Depth-first walk that returns the view itself followed by all of its descendants. A view
     * that is not a group contributes only itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Day cells are recognised by the class simple name "DayView". Cells with empty text are
     * dropped, so only numbered days remain.
     */
    private fun days(calendar: View) =
        views(calendar).filterIsInstance<TextView>().filter { it.javaClass.simpleName == "DayView" && it.text.isNotEmpty() }

    /** the days drawn with an event dot */
    private fun marked(calendar: View): Set<Int> = days(calendar)
        .filter { it.javaClass.getMethod("getHasEvent").apply { isAccessible = true }.invoke(it) == true }
        .map { it.text.toString().toInt() }.toSet()

    /**
     * Days of the given month with at least one stored event, read from each record's ISO "date".
     * For example, records on the 3rd and 15th of that month give {3, 15}, and several events on
     * one day count once.
     */
    private fun serverDays(month: YearMonth): Set<Int> = StubServer.records("events").map { LocalDate.parse(it.optString("date")) }
        .filter { YearMonth.from(it) == month }.map { it.dayOfMonth }.toSet()

    /**
     * Titles for one date in the order the screen is expected to list them: by the "time" string,
     * with ties broken by "id".
     */
    private fun serverTitles(date: LocalDate): List<String> = StubServer.records("events")
        .filter { it.optString("date") == date.toString() }
        .sortedWith(compareBy({ it.optString("time") }, { it.optInt("id") })).map { it.optString("title") }

    /**
     * Children of eventsContainer in layout order, one view per listed event, so indexes match
     * those of listed().
     */
    private fun rows(): List<View> = home.findViewById<LinearLayout>(R.id.eventsContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    private fun listed(): List<String> = rows().map { it.findViewById<TextView>(R.id.eventTitle).text.toString() }

    /**
     * Clicks the first text view in the calendar whose text matches exactly. "18" hits the day
     * cell labelled 18, and the arrow strings hit the month controls. first throws
     * NoSuchElementException when nothing matches.
     */
    private fun click(calendar: View, text: String) =
        views(calendar).filterIsInstance<TextView>().first { it.text == text }.performClick()

    @Test
    fun showsTheMonthWithEventDaysMarkedAndTheSelectedDaysEvents() {
        val calendar = openEvents()
        // Dots appear only after the month's answer arrives, so the test waits for any mark before
        // comparing the whole set.
        waitFor("this month's events marked") { marked(calendar).isNotEmpty() }
        assertEquals(serverDays(thisMonth), marked(calendar))
        assertTrue(listed().contains("Story time"))
        // The time row joins the date and the time with " at ", here for today's 09:00 event.
        assertTrue(rows().any { it.findViewById<TextView>(R.id.eventTime).text == "${LocalDate.now()} at 09:00" })

        // Selecting a day replaces the list with that day's events, in the order serverTitles
        // derives.
        click(calendar, "18")
        assertEquals(serverTitles(thisMonth.atDay(18)), listed())

        // Moving to the next month issues a new request carrying that month's number and year.
        click(calendar, "\u203A")
        waitFor("next month's events marked") { marked(calendar) == setOf(3, 15) }
        val next = thisMonth.plusMonths(1)
        assertTrue(StubServer.requests.contains("GET /api/events?month=${next.monthValue}&year=${next.year}"))
        click(calendar, "15")
        assertEquals(listOf("Spring party"), listed())

        // Stepping back twice: first to this month, whose marks must be loaded again, then to the
        // month before, which has events only on the 20th.
        click(calendar, "\u2039")
        waitFor("this month's events again") { marked(calendar) == serverDays(thisMonth) }
        click(calendar, "\u2039")
        waitFor("last month's events marked") { marked(calendar) == setOf(20) }
    }

    @Test
    fun opensAnEventAndRefreshReloadsTheSameEvent() {
        openEvents()
        waitFor("today's events") { listed().contains("Story time") }
        // Clicks the row at the title's index, since rows() and listed() share one order.
        rows()[listed().indexOf("Story time")].performClick()
        waitFor("event details") { home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id == R.id.nav_event_details_fragment }
        // Gives the details screen time to load before its views are read.
        settle(200)
        // The details screen is the last fragment in the nav host's child fragment manager.
        val screen = home.supportFragmentManager.findFragmentById(R.id.fl_mainFragmentView)!!
            .childFragmentManager.fragments.last().requireView()
        assertEquals("Story time", screen.findViewById<TextView>(R.id.eventTitle).text.toString())
        assertEquals("Story time. Bring a smile.", screen.findViewById<TextView>(R.id.eventDescription).text.toString().trim())

        // Changes the stored title of the opened event (id 901) under the lock, so only a fresh
        // fetch can show the new title.
        synchronized(StubServer.lock) { StubServer.record("events", 901)!!.put("title", "Story time moved") }
        val srl = screen.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        // Reads the refresh listener from SwipeRefreshLayout's private field and calls it
        // directly, acting as a pull-to-refresh without a gesture.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        waitFor("the reloaded event") { screen.findViewById<TextView>(R.id.eventTitle).text == "Story time moved" }
        // The reload asks for the single event by its id.
        assertTrue(StubServer.requests.contains("GET /api/events/901"))
    }

    @Test
    fun openingAnEventWhileTheMonthReloadsThenComingBackStillChangesMonths() {
        val calendar = openEvents()
        waitFor("today's events") { listed().contains("Story time") }
        synchronized(StubServer.lock) { // the month's answer waits until the user has opened the event
            // The refresh request is sent while the lock is held, so its answer can only arrive
            // after the details screen has opened and the calendar is no longer showing.
            home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.refreshEvents, 0)
            rows()[listed().indexOf("Story time")].performClick()
            waitFor("event details") { home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id == R.id.nav_event_details_fragment }
        }
        // Once the lock is released, the delayed month answer arrives; settle lets it be handled
        // before going back.
        settle()
        home.onBackPressed()
        waitFor("the calendar again") { home.findViewById<View>(R.id.eventsCalendar) != null }
        // Changing months after returning shows that the late answer left the calendar working.
        click(calendar, "\u203A")
        waitFor("next month's events marked") { marked(calendar) == setOf(3, 15) }
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRefreshLoadsTheMonth() {
        var token = ""
        // Removing the token from the store before the screen opens makes the first month request
        // fail.
        val calendar = openEvents {
            token = app.userToken
            synchronized(StubServer.lock) { StubServer.store.getJSONObject("tokens").remove(token) }
        }
        // The failure shows a MaterialDialog, and no day is marked.
        waitFor("the error dialog") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        assertEquals(emptySet<Int>(), marked(calendar))
        (ShadowDialog.getLatestDialog() as MaterialDialog).dismiss()

        // Puts the token back, mapped to user id 7 as the store keeps it, then retries through the
        // toolbar's refresh item.
        synchronized(StubServer.lock) { StubServer.store.getJSONObject("tokens").put(token, 7) }
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.refreshEvents, 0)
        waitFor("this month's events marked") { marked(calendar) == serverDays(thisMonth) }
        click(calendar, "\u203A")
        waitFor("next month's events marked") { marked(calendar) == setOf(3, 15) }
    }
}
