/*
 * Checks the home screen's class list and what happens around it: opening a class, storing the
 * support e-mail, an unsupported mobile version that logs out, and an expired token. Each test
 * stores the teacher and starts HomeScreen without waiting for any request. It then waits on the
 * class list's bound rows, the navigation destination or the latest dialog. Token expiry is
 * simulated by removing the teacher's token from StubServer.store under StubServer.lock.
 */
package com.valnovia.a360daycareteacherapp

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.tabs.TabLayout
import com.valnovia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class ClassesTest : AppTest() {
    /**
     * Unlike launchHome, this returns at once, and callers wait for what they need.
     */
    private fun startHome(): HomeScreen = Robolectric.buildActivity(HomeScreen::class.java).setup().get()

    /**
     * Returns the id of the current destination of the nav host in fl_mainFragmentView, or null
     * when there is none.
     */
    private fun destination(home: HomeScreen) = home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id

    private fun classesList(home: HomeScreen): RecyclerView =
        home.findViewById<View>(R.id.classesRecyclerViewLayout).findViewById(R.id.rv_recyclerView)

    /**
     * Only positions with a bound view holder give a row, so rows that are not laid out are
     * skipped.
     */
    private fun rows(list: RecyclerView): List<View> =
        (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }

    private fun dialogTitle() = (ShadowDialog.getLatestDialog() as MaterialDialog)
        .findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title).text.toString()

    @Test
    fun listsTheTeachersGroupsAndOneOpensWithItsThreeTabs() {
        storeTeacher()
        val home = startHome()
        waitFor("classes listed") { rows(classesList(home)).size == 2 }
        assertEquals(listOf("Butterflies", "Ladybugs"), rows(classesList(home)).map { it.findViewById<TextView>(R.id.className).text.toString() })

        rows(classesList(home))[0].findViewById<View>(R.id.classesMainView).performClick()
        waitFor("class details open") { destination(home) == R.id.nav_classes_details }
        settle(300)
        assertEquals("Butterflies", home.findViewById<TextView>(R.id.className).text.toString())
        assertEquals("6 Students", home.findViewById<TextView>(R.id.studentCount).text.toString())
        assertEquals("Jane Doe", home.findViewById<TextView>(R.id.classTeacherName).text.toString())
        val tabs = home.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Students", "Activities", "Absence"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Each page's fragment is taken from the pager adapter, so the tab order can be checked
        // against the Students, Activities and Absence fragments.
        assertEquals(listOf(StudentFragment::class.java, ActivitiesFragment::class.java, AbsenceFragment::class.java),
            (home.findViewById<ViewPager>(R.id.view_pager).adapter as Adapters.SectionsPagerAdapter).let { a -> (0 until a.count).map { a.getItem(it).javaClass } })
    }

    @Test
    fun openingAClassWhileAFailingRefreshIsPendingIsQuiet() {
        val token = storeTeacher().userToken!!
        val home = startHome()
        waitFor("classes listed") { rows(classesList(home)).size == 2 }
        settle(300)
        val refresh = home.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        synchronized(StubServer.lock) { // the refresh fails only after a class was opened
            // Without its token, the teacher's next request is refused; the refresh is then
            // started through the private mListener field by reflection, with no swipe gesture
            // needed.
            StubServer.store.getJSONObject("tokens").remove(token)
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            rows(classesList(home))[0].findViewById<View>(R.id.classesMainView).performClick()
            // The lock is held until the details and their tabs exist, so the failing refresh
            // answers into an opened class.
            waitFor("class details open") { destination(home) == R.id.nav_classes_details && home.findViewById<View>(R.id.tabs) != null }
        }
        waitFor("unauthorized dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        settle()
        // The unauthorized dialog shows, but the app stays on the class details.
        assertEquals(R.id.nav_classes_details, destination(home))
    }

    @Test
    fun configsStoreTheSupportEmail() {
        storeTeacher()
        val home = startHome()
        waitFor("support e-mail stored") { offMain { dao().getUser()?.adminSupportEmail } == "support@sunny.test" }
        assertEquals(R.id.nav_home, destination(home))
        // Drains every intent the activity started and expects none of them to target
        // LoginActivity.
        assertTrue(generateSequence { nextStarted(home) }.none { it.component?.className == LoginActivity::class.java.name })
    }

    @Test
    fun anUnsupportedMobileVersionLogsOutToLoginWithTheUpdateDialog() {
        StubServer.mobileVersion = "0.1"
        storeTeacher()
        val home = startHome()
        var login: android.content.Intent? = null
        // Drains the started intents until one with a component appears, and keeps it as the login
        // intent.
        waitFor("login opened") { nextStarted(home)?.takeIf { it.component != null }?.also { login = it } != null }
        assertEquals(LoginActivity::class.java.name, login!!.component!!.className)
        assertTrue(login!!.getBooleanExtra("isShowDialog", false))
        waitFor("stored user deleted") { offMain { dao().getUser() } == null }

        // The login screen is started with that intent, whose isShowDialog extra is expected to
        // bring up the update dialog.
        Robolectric.buildActivity(LoginActivity::class.java, login).setup()
        waitFor("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.alert), dialogTitle())
        assertEquals(app.getString(R.string.updateYourMobileApp), (ShadowDialog.getLatestDialog() as MaterialDialog)
            .findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())
    }

    @Test
    fun anExpiredSessionAsksToLogInAgain() {
        val token = storeTeacher().userToken!!
        synchronized(StubServer.lock) { StubServer.store.getJSONObject("tokens").remove(token) }
        val home = startHome()
        waitFor("unauthorized dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.anothorizedtitle), dialogTitle())
        // The class list is hidden while the session is refused.
        assertEquals(View.GONE, classesList(home).visibility)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Pressing the positive button starts LoginActivity, after which the stored user is
        // removed.
        assertEquals(LoginActivity::class.java.name, generateSequence { nextStarted(home) }.first { it.component != null }.component!!.className)
        waitFor("stored user deleted") { offMain { dao().getUser() } == null }
    }
}
