/*
 * Checks where SplashScreen leads. startSplash launches it with optional extras, lets background
 * work and main-looper work due within four seconds run, and returns the intent it started. With
 * no stored user that intent opens LoginActivity with its form shown; with a stored teacher it
 * opens HomeScreen carrying the id and type extras.
 */
package com.valnovia.a360daycareteacherapp

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class SplashScreenTest : AppTest() {
    private fun startSplash(extras: Intent = Intent()): Intent {
        val splash = Robolectric.buildActivity(SplashScreen::class.java, extras).setup().get()
        settle(1500) // the stored user is read in the background
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        // The !! fails the test when the splash started nothing.
        return nextStarted(splash)!!
    }

    @Test
    fun opensLoginWithItsFormWhenNoUserIsStored() {
        val next = startSplash()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.username).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.password).visibility)
    }

    @Test
    fun opensHomeForAStoredUserPassingThePushExtrasOn() {
        storeTeacher()
        val next = startSplash(Intent().putExtra("id", "801").putExtra("type", "post"))
        assertEquals(HomeScreen::class.java.name, next.component!!.className)
        assertEquals("801", next.getStringExtra("id"))
        assertEquals("post", next.getStringExtra("type"))
    }
}
