/*
 * Checks push messages end to end under Robolectric. push hands a data message to a newly created
 * FireBaseMessaging service, and the tests then read the posted notifications, the unread count in
 * shared preferences and the badge broadcasts. Opening a notification sends its content intent,
 * takes the HomeScreen start from the started activities and builds that activity from it, so the
 * message's id and type decide the destination. Before each test a launcher receiver is registered
 * for the badge action. The last test follows the push token and the extras through SplashScreen
 * and LoginActivity.
 */
package com.valnovia.a360daycareteacherapp

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.RemoteMessage
import com.valnovia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class PushTest : AppTest() {
    private val badgeUpdate = "android.intent.action.BADGE_COUNT_UPDATE"

    @Before
    fun launcherWithBadges() {
        // Adds a receiver component with an intent filter for the badge action, so the package
        // manager resolves a receiver for that broadcast.
        val receiver = ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver")
        shadowOf(app.packageManager).addReceiverIfNotPresent(receiver)
        shadowOf(app.packageManager).addIntentFilterForReceiver(receiver, IntentFilter(badgeUpdate))
    }

    /** The push server's part: hands the app's messaging service a data message. */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(FireBaseMessaging::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("daycare@fcm.googleapis.com").setData(mapOf(*data)).build())

    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Zero when no count has been saved.
     */
    private fun unread() = app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getInt("unReadMessages", 0)

    /**
     * The badge_count of each badge broadcast, in the order sent, with -1 when the extra is
     * absent.
     */
    private fun badges() = shadowOf(app).broadcastIntents.filter { it.action == badgeUpdate }.map { it.getIntExtra("badge_count", -1) }

    /** The HomeScreen start among the started activities (screens also ask for permissions). */
    private fun startedHome(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.component?.className == HomeScreen::class.java.name }

    /** Taps the notification: its PendingIntent starts HomeScreen, which then runs. */
    private fun open(n: Notification): HomeScreen {
        n.contentIntent.send()
        // The activity is built from the started intent, so the notification's extras reach
        // HomeScreen.
        return Robolectric.buildActivity(HomeScreen::class.java, startedHome()!!).setup().get()
    }

    private fun destination(home: HomeScreen) = home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id

    @Test
    fun aPushShowsANotificationWithTheUnreadCountThatOpensThePost() {
        storeTeacher()
        push("id" to "901", "type" to "event", "title" to "New event", "body" to "Story time")
        push("id" to "801", "type" to "post", "title" to "New post", "body" to "Spring party")
        // Two pushes give two notifications on channel 1; the second shows number 2, the badges go
        // 1 then 2, and the unread count is 2.
        assertEquals(2, posted().size)
        val n = posted().last()
        assertEquals("1", n.channelId)
        assertEquals(app.getString(R.string.channel_name), app.getSystemService(NotificationManager::class.java).getNotificationChannel("1").name)
        assertEquals("New post", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Spring party", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(2, n.number)
        assertEquals(listOf(1, 2), badges())
        assertEquals(2, unread())
        val home = open(n)
        assertEquals(R.id.nav_news_details_fragment, destination(home))
        waitFor("the post") { home.findViewById<TextView>(R.id.newsTitle)?.text.toString() == "Spring party" }
        assertTrue(StubServer.requests.any { it.startsWith("GET /api/posts/801") })
    }

    @Test
    fun anOpenedNotificationShowsItsEventOrTaskAndOtherTypesStayHome() {
        storeTeacher()
        push("id" to "901", "type" to "event", "title" to "New event", "body" to "Story time")
        push("id" to "701", "type" to "task", "title" to "New task", "body" to "Call Adam's parents")
        push("id" to "5", "type" to "survey", "title" to "Survey", "body" to "Tell us")
        // Destructuring takes the first three posted notifications in push order.
        val (event, task, other) = posted()
        val eventHome = open(event)
        assertEquals(R.id.nav_event_details_fragment, destination(eventHome))
        waitFor("the event") { eventHome.findViewById<TextView>(R.id.eventTitle)?.text.toString() == "Story time" }
        val taskHome = open(task)
        assertEquals(R.id.nav_task_details, destination(taskHome))
        waitFor("the task") { taskHome.findViewById<TextView>(R.id.taskSubject)?.text.toString() == "Call Adam's parents" }
        // A type without a details screen leaves HomeScreen on its home destination.
        assertEquals(R.id.nav_home, destination(open(other)))
    }

    @Test
    fun aMessageWithoutAnIdShowsNothing() {
        // Both a missing id and an empty id drop the message: nothing is posted, counted or
        // broadcast.
        push("type" to "post", "title" to "New post", "body" to "Spring party")
        push("id" to "", "type" to "post", "title" to "New post", "body" to "Spring party")
        assertTrue(posted().isEmpty())
        assertEquals(0, unread())
        assertTrue(badges().isEmpty())
    }

    @Test
    fun openingTheNotificationsFromTheHomeToolbarRestartsTheUnreadCount() {
        storeTeacher()
        push("id" to "801", "type" to "post", "title" to "New post", "body" to "Spring party")
        push("id" to "701", "type" to "task", "title" to "New task", "body" to "Call Adam's parents")
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        waitFor("the bell") { home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.notificationItem) != null }
        // Opening the list from the toolbar bell sets the unread count to zero, so the next push
        // shows number 1 and the badges run 1, 2, 1.
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.notificationItem, 0)
        assertEquals(R.id.nav_notification_fragment, destination(home))
        assertEquals(0, unread())
        push("id" to "901", "type" to "event", "title" to "New event", "body" to "Story time")
        assertEquals(1, posted().last().number)
        assertEquals(listOf(1, 2, 1), badges())
    }

    @Test
    fun theTokenGoesWithLoginAndTheNotificationsExtrasPassThroughLoginToHome() {
        // The token reaches the service before any login; the user's push_token on the server then
        // shows that it was sent with the login.
        Robolectric.buildService(FireBaseMessaging::class.java).create().get().onNewToken("fcm-token-1")
        val splash = Robolectric.buildActivity(SplashScreen::class.java,
            Intent().putExtra("id", "701").putExtra("type", "task")).setup().get()
        // Lets background work finish, then runs main-looper work due within four seconds, so the
        // splash has started its next activity.
        settle(1500)
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        val login = Robolectric.buildActivity(LoginActivity::class.java, nextStarted(splash)).setup().get()
        login.findViewById<TextInputLayout>(R.id.username).editText!!.setText("jane")
        login.findViewById<TextInputLayout>(R.id.password).editText!!.setText("secret123")
        login.findViewById<View>(R.id.loginButton).performClick()
        var started: Intent? = null
        waitFor("home") { started = startedHome(); started != null }
        assertEquals("fcm-token-1", StubServer.record("users", 7)!!.optString("push_token"))
        // Building HomeScreen from the intent that login started shows the task extras survived
        // both splash and login.
        val home = Robolectric.buildActivity(HomeScreen::class.java, started).setup().get()
        assertEquals(R.id.nav_task_details, destination(home))
        waitFor("the task") { home.findViewById<TextView>(R.id.taskSubject)?.text.toString() == "Call Adam's parents" }
    }
}
