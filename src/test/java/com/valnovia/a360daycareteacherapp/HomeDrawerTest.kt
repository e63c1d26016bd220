/*
 * Covers HomeScreen's drawer, toolbar badge, logout and contact-support flows against StubServer
 * with a stored teacher. Helpers read the current navigation destination and wait until a screen's
 * spinners are hidden. They also skip past the permission request HomeScreen starts, so tests see
 * the next real activity. Mail tests register an activity that answers mailto SENDTO intents in
 * the shadow package manager; without it the app shows its no-mail alert. Two tests store the user
 * only after home has started, to exercise the drawer before its background read.
 */
package com.valnovia.a360daycareteacherapp

import Models.UserInfoModel
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.navigation.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.navigation.NavigationView
import com.valnovia.stubserver.StubServer
import com.wang.avi.AVLoadingIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeDrawerTest : AppTest() {
    /**
     * Activity that the contact-support tests register as an installed mail app.
     */
    private val mailApp = ComponentName("com.example.mail", "com.example.mail.Compose")

    /** FileProvider keeps its roots in a static cache; each test has its own external storage folder. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * setup() runs HomeScreen through its lifecycle until it is visible.
     */
    private fun startHome(): HomeScreen = Robolectric.buildActivity(HomeScreen::class.java).setup().get()

    /**
     * Id of the destination shown in the main nav host, or null while there is none.
     */
    private fun destination(home: HomeScreen) = home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id

    /** The screen showing has asked for its data and no longer shows a spinner. */
    private fun loaded(home: HomeScreen): Boolean {
        // View of the nav host's primary fragment. Returns false while no such fragment or view
        // exists.
        val screen = home.supportFragmentManager.findFragmentById(R.id.fl_mainFragmentView)!!
            .childFragmentManager.primaryNavigationFragment?.view ?: return false
        // Collects every AVLoadingIndicatorView in the tree and does not look inside the ones it
        // finds.
        fun spinners(v: View): List<View> = if (v is AVLoadingIndicatorView) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { spinners(g.getChildAt(it)) } } ?: emptyList()
        return spinners(screen).none { it.visibility == View.VISIBLE }
    }

    private fun clickDrawer(home: HomeScreen, item: Int) {
        // Fires the drawer item's action directly, without opening the drawer.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
    }

    /** Home has settled once its classes are listed: the stored user has been read by then. */
    private fun waitForHome() {
        // Home requests the teacher's groups once it has the user. The extra second lets the rest
        // of startup finish.
        waitFor("classes listed") { StubServer.requests.contains("GET /api/teachers/groups") }
        settle(1000)
    }

    /**
     * -1 means the key was never written.
     */
    private fun unread() = app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getInt("unReadMessages", -1)

    /** The counter panel of toolbar_icons_badge_counter is drawn red into the icon only when the count is not 0. */
    private fun badgeShown(home: HomeScreen): Boolean {
        // Returns false when the notification item is missing or its icon is not a BitmapDrawable.
        val bitmap = (home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.notificationItem)?.icon as? BitmapDrawable)?.bitmap
            ?: return false
        // Scans every pixel for the badge's red, stopping at the first match.
        return (0 until bitmap.width).any { x -> (0 until bitmap.height).any { y -> bitmap.getPixel(x, y) == 0xFFE53935.toInt() } }
    }

    /** The next activity started, past the permission request HomeScreen makes on start. */
    private fun nextApp(home: HomeScreen): Intent? =
        generateSequence { nextStarted(home) }.firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    private fun dialogMessage() = (ShadowDialog.getLatestDialog() as MaterialDialog)
        .findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()

    @Test
    fun headerShowsTheUsersNameAndPicture() {
        // storeTeacher saves the user whose name and picture the header reads.
        storeTeacher()
        val header = startHome().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Jane Doe", header.findViewById<TextView>(R.id.userName).text.toString())
        // Picasso puts a PicassoDrawable in place only once the picture came back from the server (or its cache)
        waitFor("picture shown") { header.findViewById<ImageView>(R.id.userImage).drawable?.javaClass?.simpleName == "PicassoDrawable" }
    }

    @Test
    fun everyDrawerItemOpensItsScreen() {
        storeTeacher()
        val home = startHome()
        waitForHome()
        // Each pair is a drawer item and the API path its screen must call.
        for ((item, call) in listOf(R.id.nav_tasks to "teachers/tasks", R.id.nav_profile_fragment to "profile",
                R.id.nav_news_fragment to "posts", R.id.nav_event_fragment to "events", R.id.nav_notification_fragment to "notifications")) {
            clickDrawer(home, item)
            // The next item is clicked only after this screen is shown, has made its request and
            // has hidden its spinners.
            waitFor("drawer item opens its screen") { destination(home) == item && StubServer.requests.any { it.startsWith("GET /api/$call") } && loaded(home) }
            settle(500)
        }
        clickDrawer(home, R.id.nav_home)
        // Going home again repeats the groups request, so exactly two have been made.
        waitFor("home again") { destination(home) == R.id.nav_home && StubServer.requests.count { it == "GET /api/teachers/groups" } == 2 }
    }

    @Test
    fun toolbarBadgeShowsTheUnreadCountAndOpeningNotificationsResetsIt() {
        storeTeacher()
        // commit writes synchronously, so the count of 5 is stored before home starts.
        app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putInt("unReadMessages", 5).commit()
        val home = startHome()
        // The badge is drawn from the stored count at start.
        assertTrue(badgeShown(home))
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.notificationItem, 0)
        waitFor("notifications open") { destination(home) == R.id.nav_notification_fragment }
        // Opening notifications stores 0, so the badge is gone after returning home.
        assertEquals(0, unread())
        home.onBackPressed()
        waitFor("home again") { destination(home) == R.id.nav_home }
        settle(300)
        assertFalse(badgeShown(home))
    }

    @Test
    fun logoutAsksThenDeletesTheStoredUserAndOpensLogin() {
        storeTeacher()
        val home = startHome()
        waitForHome()
        clickDrawer(home, R.id.log_out)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        assertNull(nextApp(home))
        assertNotNull(offMain { dao().getUser() })

        clickDrawer(home, R.id.log_out)
        assertEquals(app.getString(R.string.logoutConfirmationMessage), dialogMessage())
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextApp(home)!!.component!!.className)
        assertTrue(home.isFinishing)
        waitFor("stored user deleted") { offMain { dao().getUser() } == null && app.userToken.isEmpty() }
    }

    @Test
    fun contactSupportMailsTheLogToTheAddressConfigsStored() {
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp,
            IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        storeTeacher()
        val home = startHome()
        // The support address arrives with the user's data, so the test waits until it is stored
        // before using the menu item.
        waitFor("support e-mail stored") { offMain { dao().getUser()?.adminSupportEmail } == "support@sunny.test" }
        clickDrawer(home, R.id.contactSupport)
        var chooser: Intent? = null
        // Keeps the intent it finds, since nextApp consumes the queue.
        waitFor("mail app started") { nextApp(home)?.also { chooser = it } != null }
        // The mail intent comes wrapped in a chooser. The inner intent targets the registered mail
        // app and attaches the Logs/_logs.txt file.
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val mail = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(mailApp, mail.component)
        assertEquals(listOf("support@sunny.test"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("/Logs/_logs.txt"))
    }

    /** Home whose drawer has read no user yet: she is stored only after its background read, as if that read were slow. */
    private fun homeBeforeItsUserIsRead(): HomeScreen {
        // Home starts with only a token and finds no stored user, and the teacher is stored after
        // the first settle.
        app.userToken = StubServer.tokenFor("jane")
        val home = startHome()
        settle()
        storeTeacher()
        return home
    }

    @Test
    fun contactSupportBeforeTheDrawerHasReadTheUserMailsTheLog() {
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp,
            IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        val home = homeBeforeItsUserIsRead()
        clickDrawer(home, R.id.contactSupport)
        var chooser: Intent? = null
        waitFor("mail app started") { nextApp(home)?.also { chooser = it } != null }
        val mail = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Even so, the address in the mail comes from the stored user.
        assertEquals(listOf("support@sunny.test"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun logoutBeforeTheDrawerHasReadTheUserDeletesTheStoredUser() {
        val home = homeBeforeItsUserIsRead()
        clickDrawer(home, R.id.log_out)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, nextApp(home)!!.component!!.className)
        waitFor("stored user deleted") { offMain { dao().getUser() } == null && app.userToken.isEmpty() }
    }

    @Test
    fun upFromDetailsOpenedByANotificationLetsTheDrawerOpenThatSection() {
        storeTeacher()
        // The "id" and "type" extras send home straight to the details of event 901, the way an
        // opened notification does.
        val home = Robolectric.buildActivity(HomeScreen::class.java,
            Intent().putExtra("id", "901").putExtra("type", "event")).setup().get()
        waitFor("event details") { destination(home) == R.id.nav_event_details_fragment && StubServer.requests.contains("GET /api/events/901") }
        settle()
        // Up from those details leads to home, after which the drawer must still reach the events
        // screen.
        home.onSupportNavigateUp()
        waitFor("home") { destination(home) == R.id.nav_home }
        clickDrawer(home, R.id.nav_event_fragment)
        waitFor("the events") { destination(home) == R.id.nav_event_fragment }
    }

    @Test
    fun contactSupportWithoutAMailAppSaysSo() {
        storeTeacher()
        val home = startHome()
        waitFor("support e-mail stored") { offMain { dao().getUser()?.adminSupportEmail } == "support@sunny.test" }
        clickDrawer(home, R.id.contactSupport)
        waitFor("alert shown") { ShadowDialog.getLatestDialog() != null }
        // With no mail app registered, the alert shows the nomailservice string and no activity
        // starts.
        assertEquals(app.getString(R.string.nomailservice), dialogMessage())
        assertNull(nextApp(home))
    }

    @Test
    fun aTeacherWithoutPictureOrJobTitleIsLoadedWhole() {
        // A user with no picture and no job title, stored directly together with a valid token and
        // the tenant.
        val user = UserInfoModel(7, "Jane Doe", "jane", "jane@sunny.test", "0500000007", "en", null, "", "", "", "", null,
            StubServer.tokenFor("jane"), StubServer.tenant, "")
        offMain { dao().insertUser(user) }
        app.userToken = user.userToken!!
        app.dayCareCode = user.daycareCode!!
        startHome()
        // Waits until the app has copied the stored user into its fields. Picture and job title
        // are expected as empty strings.
        waitFor("the stored user copied into the app") { app.userEmail == "jane@sunny.test" }
        assertEquals(listOf("Jane Doe", "jane", "0500000007", "", ""), listOf(app.userName, app.userKey, app.userMobile, app.userImage, app.userJobTitle))
    }
}
