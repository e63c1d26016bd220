/*
 * Checks the students tab of a class's details, and the child and parent screens behind it,
 * against StubServer. openFirstClass stores the teacher and builds HomeScreen through an
 * ActivityController, which is kept for recreate. It then waits for the two class rows and taps
 * the first; an optional hook runs just before that tap to change the stub's data. Tests then read
 * the nav destination, the bound rows of the lists, StubServer.requests and toasts. Tests that
 * hold StubServer.lock perform the user's step inside the block, so it comes before the held-back
 * answer.
 */
package com.valnovia.a360daycareteacherapp

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.valnovia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "h2000dp") // tall enough that every child and every information row is laid out
class StudentsTest : AppTest() {
    /**
     * Null when the NavController has no current destination yet. Tests compare it with ids such
     * as R.id.nav_home.
     */
    private fun destination(home: HomeScreen) = home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id

    /**
     * Only bound view holders count: a position with no laid-out view is dropped, so the result
     * can be shorter than itemCount. A null list gives itemCount 0 and an empty range, so the !!
     * is never reached.
     */
    private fun rows(list: RecyclerView?): List<View> =
        (0 until (list?.adapter?.itemCount ?: 0)).mapNotNull { list!!.findViewHolderForAdapterPosition(it)?.itemView }

    /** The tab's page, once the pager has laid it out. */
    private fun studentsTab(home: HomeScreen): View? = home.findViewById<View>(R.id.studentRecyclerViewLayout)?.parent as View?

    private lateinit var controller: ActivityController<HomeScreen>

    /** Home → the first class (Butterflies, id 1) → its students tab. */
    private fun openFirstClass(beforeTap: () -> Unit = {}): HomeScreen {
        storeTeacher()
        controller = Robolectric.buildActivity(HomeScreen::class.java).setup()
        val home = controller.get()
        val classes = home.findViewById<View>(R.id.classesRecyclerViewLayout).findViewById<RecyclerView>(R.id.rv_recyclerView)
        waitFor("classes listed") { rows(classes).size == 2 }
        // Runs after the classes are listed but before the tap, so a stub change made here is in
        // place when the students are requested.
        beforeTap()
        rows(classes)[0].findViewById<View>(R.id.classesMainView).performClick()
        waitFor("class details open") { destination(home) == R.id.nav_classes_details }
        return home
    }

    private fun students(home: HomeScreen) = rows(studentsTab(home)?.findViewById(R.id.rv_recyclerView))

    /**
     * Maps each row's title text to its value text. If two rows share a title, the later row wins.
     */
    private fun infoRows(list: RecyclerView) = rows(list).associate {
        it.findViewById<TextView>(R.id.title).text.toString() to it.findViewById<TextView>(R.id.value).text.toString()
    }

    @Test
    fun theStudentsTabListsTheChildrenOfTheClass() {
        val home = openFirstClass()
        waitFor("students listed") { students(home).size == 6 }
        assertEquals(listOf("Adam Smith", "Lina Haddad", "Sam Lee", "Nora Khan", "Yusuf Ali", "Maya Rossi"),
            students(home).map { it.findViewById<TextView>(R.id.studentFullName).text.toString() })
        // group_id=1 is the id of the first class, the one tapped.
        assertTrue(StubServer.requests.contains("GET /api/teachers/children?group_id=1"))
        assertEquals(View.GONE, studentsTab(home)!!.findViewById<View>(R.id.pb_studentIndicator).visibility)
    }

    @Test
    fun theStudentsTabKeepsItsClassWhenTheScreenIsRecreated() {
        val home = openFirstClass()
        waitFor("students listed") { students(home).size == 6 }
        // Clearing first means only requests made after the recreate are counted, and exactly one
        // children request must follow.
        StubServer.requests.clear()
        controller.recreate() // e.g. the device is rotated
        waitFor("students listed again") { students(controller.get()).size == 6 }
        assertEquals(listOf("GET /api/teachers/children?group_id=1"), StubServer.requests.filter { "children?" in it })
    }

    @Test
    fun leavingTheClassBeforeARefusedStudentsListAnswersIsQuiet() {
        val home = openFirstClass {
            // An empty teacher_ids list on group 1 makes the stub refuse the students request with
            // the message the test waits for.
            synchronized(StubServer.lock) { StubServer.record("groups", 1)!!.put("teacher_ids", org.json.JSONArray()) }
        }
        synchronized(StubServer.lock) { // the answer waits until the user has gone back
            waitFor("the students asked for") { StubServer.requests.contains("GET /api/teachers/children?group_id=1") }
            // Going back while still holding the lock means the tab is gone before the refusal
            // reaches the app.
            home.onBackPressed()
            waitFor("home again") { destination(home) == R.id.nav_home && studentsTab(home) == null }
        }
        // The toast is still shown after leaving, yet the destination must stay home.
        waitFor("error shown") { ShadowToast.showedToast("This class is not one of yours.") }
        settle()
        assertEquals(R.id.nav_home, destination(home))
    }

    @Test
    fun goingBackAsAChildsDetailsArriveIsQuiet() {
        val home = openFirstClass()
        waitFor("students listed") { students(home).size == 6 }
        settle(300)
        val looper = shadowOf(Looper.getMainLooper())
        synchronized(StubServer.lock) {
            students(home)[0].findViewById<View>(R.id.studentsMainView).performClick()
            waitFor("the child asked for") { StubServer.requests.contains("GET /api/teachers/children/101") }
            // Runs the click's pending main-thread work while the child's answer is held back, so
            // the answer comes later as a task of its own.
            looper.idle()
        }
        val end = System.currentTimeMillis() + 10_000
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10) // the answer is delivered to the main thread
        looper.runOneTask() // the answer reaches the app, whose callback then posts the details to the screen
        Thread.sleep(300)
        home.onBackPressed() // ... as the user goes back
        // Performs the back navigation's fragment transactions now, so the pop has happened before
        // settle runs the remaining posted work.
        home.supportFragmentManager.findFragmentById(R.id.fl_mainFragmentView)!!.childFragmentManager.executePendingTransactions()
        settle()
        // Still on class details: the late details did not open the child screen.
        assertEquals(R.id.nav_classes_details, destination(home))
    }

    @Test
    fun aChildOpensItsDetailsWithParentsAndAParentOpensItsOwn() {
        val home = openFirstClass()
        waitFor("students listed") { students(home).size == 6 }
        students(home)[0].findViewById<View>(R.id.studentsMainView).performClick()
        waitFor("child details open") { destination(home) == R.id.nav_student_details }
        // Requires both the parent container's two children and all 11 information rows, since the
        // assertions below read them directly.
        waitFor("child details loaded") { home.findViewById<LinearLayout>(R.id.parentContainer)?.childCount == 2 && home.findViewById<RecyclerView>(R.id.studentRecyclerView)?.adapter?.itemCount == 11 }
        settle(300)
        assertEquals("Adam Smith", home.findViewById<TextView>(R.id.studentName).text.toString())
        assertEquals("Class: Butterflies", home.findViewById<TextView>(R.id.studentClass).text.toString())
        val info = infoRows(home.findViewById(R.id.studentRecyclerView))
        assertEquals("male", info[app.getString(R.string.gender)])
        assertEquals("2020-05-01", info[app.getString(R.string.birthDate)])
        assertEquals("O+", info[app.getString(R.string.blood)])
        // A child without an end date shows an empty value.
        assertEquals("", info[app.getString(R.string.endDate)])

        // The container's second child is the one that opens John Smith's details, as the
        // assertions below show.
        home.findViewById<LinearLayout>(R.id.parentContainer).getChildAt(1).performClick()
        waitFor("parent details open") { destination(home) == R.id.nav_parent_details_fragment }
        settle(300)
        assertEquals("John Smith", home.findViewById<TextView>(R.id.parentName).text.toString())
        assertEquals("Father", home.findViewById<TextView>(R.id.parentRelation).text.toString())
        val parentInfo = infoRows(home.findViewById(R.id.parentRecyclerView))
        assertEquals("0501110001", parentInfo[app.getString(R.string.mobileNumber)])
        assertEquals("Riverton School", parentInfo[app.getString(R.string.employerName)])
    }

    @Test
    fun aRefusedStudentsListShowsTheServersMessageAndStopsTheSpinner() {
        val home = openFirstClass {
            synchronized(StubServer.lock) { StubServer.record("groups", 1)!!.put("teacher_ids", org.json.JSONArray()) }
        }
        waitFor("error shown") { ShadowToast.showedToast("This class is not one of yours.") }
        // After a refusal the spinner is hidden and no student row is bound.
        assertEquals(View.GONE, studentsTab(home)!!.findViewById<View>(R.id.pb_studentIndicator).visibility)
        assertEquals(0, students(home).size)
    }
}
