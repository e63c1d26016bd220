/*
 * Walks the app's first screens in Robolectric and prints each one's visible text: the splash,
 * then the login screen, which is filled in and submitted, then the home screen once its class
 * list has items. Each later screen is built from the Intent its predecessor started, which next
 * finds, so a screen is built only after the one before it has started it.
 */
package com.valnovia.a360daycareteacherapp

import CustomComponent.CustomRecyclerView
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start command (README): the app launched from its launcher in Robolectric against the stand-in server,
 * logged in as the seeded teacher. Not part of the test run (see the pom's surefire excludes).
 */
class StartApp : AppTest() {
    /**
     * Collects texts depth-first from the decor view. A view that is not VISIBLE is skipped along
     * with its whole subtree. Buttons and EditTexts count because they are TextViews, so a line
     * reads like "== LoginActivity: a | b".
     */
    private fun show(activity: Activity) {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        println("== ${activity.javaClass.simpleName}: ${texts.joinToString(" | ")}")
    }

    /**
     * The condition keeps the last Intent that nextStarted returned, so the Intent handed back
     * comes from the final check, the one whose component matched screen.
     */
    private fun next(from: Activity, screen: Class<out Activity>): Intent {
        var intent: Intent? = null
        waitFor("${screen.simpleName}") { intent = nextStarted(from); intent?.component?.className == screen.name }
        return intent!!
    }

    @Test
    fun run() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        show(splash)
        settle(1500)
        // Moves the main looper's clock 4 seconds ahead and runs any task posted for that span,
        // such as a delayed start of the next screen.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next(splash, LoginActivity::class.java)).setup().get()
        show(login)
        login.findViewById<TextInputLayout>(R.id.username).editText!!.setText("jane")
        login.findViewById<TextInputLayout>(R.id.password).editText!!.setText("secret123")
        login.findViewById<View>(R.id.loginButton).performClick()
        val home = Robolectric.buildActivity(HomeScreen::class.java, next(login, HomeScreen::class.java)).setup().get()
        waitFor("the classes") {
            (home.findViewById<View>(R.id.classesRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                ?.adapter?.itemCount ?: 0) > 0
        }
        settle(1000)
        show(home)
    }
}
