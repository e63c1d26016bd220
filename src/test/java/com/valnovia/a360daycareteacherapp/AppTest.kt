package com.valnovia.a360daycareteacherapp

import Models.AppDatabase
import Models.UserInfoInterface
import Models.UserInfoModel
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.PicassoProvider
import com.valnovia.stubserver.StubServer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Base of the app's tests: the stand-in server runs with its seed data, and the app is driven through its
 * own screens. Requests, Kovenant callbacks and doAsync run on real threads, so [waitFor] lets real time
 * pass while it runs the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: GlobalVariableClass get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        StubServer.start()
        StubServer.reset()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    protected fun dao(): UserInfoInterface =
        Room.databaseBuilder(app, AppDatabase::class.java, "user_info").build().userDao()

    /** Room refuses the main thread, which is the test's thread under Robolectric. */
    protected fun <T> offMain(block: () -> T): T {
        var result: T? = null
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** The seeded teacher, stored as login stores her, with a token the server knows. */
    protected fun storeTeacher(): UserInfoModel {
        val user = UserInfoModel(7, "Jane Doe", "jane", "jane@sunny.test", "0500000007", "en", "teacher-7.png", "", "",
            "", "", "Lead Teacher", StubServer.tokenFor("jane"), StubServer.tenant, "")
        offMain { dao().insertUser(user) }
        app.userToken = user.userToken!!
        app.dayCareCode = user.daycareCode!!
        app.userName = user.userName!!
        app.userImage = user.userImage!!
        return user
    }

    protected fun waitFor(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; server saw ${StubServer.requests}")
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /** Lets background work settle for [ms] of real time while the main looper runs. */
    protected fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        waitFor("settling", ms + 1000) { System.currentTimeMillis() > end }
    }

    protected fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** HomeScreen for the stored teacher, once it has asked for her classes. */
    protected fun launchHome(): HomeScreen {
        storeTeacher()
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        waitFor("the home screen") { StubServer.requests.contains("GET /api/teachers/groups") }
        settle(300)
        return home
    }

    /** Opens the drawer item [itemId] and returns the view [viewId] of its screen once it shows. */
    protected fun HomeScreen.openFromDrawer(itemId: Int, viewId: Int): View {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
        waitFor("the screen of drawer item $itemId") { findViewById<View>(viewId) != null }
        return findViewById(viewId)
    }

    /** The texts a user sees in [v]. */
    protected fun texts(v: View?): List<String> = when {
        v == null || v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
