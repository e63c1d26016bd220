/*
 * Tests LoginActivity against StubServer. logIn fills the username and password fields and taps
 * the login button. Each test then checks the next activity, the user stored in Room (read off the
 * main thread through dao()), the fields copied into the app, dialogs and toasts. Failed logins
 * must leave no user stored and start nothing. The contact-support tests mail the log file a
 * failed call writes, through a FileProvider URI, and the provider's cache is cleared before each
 * test.
 */
package com.valnovia.a360daycareteacherapp

import Utils.LogFileClass
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import com.valnovia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    private fun openLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.logIn(username: String, password: String) {
        findViewById<TextInputLayout>(R.id.username).editText!!.setText(username)
        findViewById<TextInputLayout>(R.id.password).editText!!.setText(password)
        findViewById<View>(R.id.loginButton).performClick()
    }

    /**
     * Returns null when there is no latest dialog or it is not a MaterialDialog, so waitFor can
     * poll it safely from the start.
     */
    private fun dialogMessage(): String? = (ShadowDialog.getLatestDialog() as? MaterialDialog)
        ?.view?.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message)?.text?.toString()

    @Test
    fun teacherLogsInStoredAndHomeOpens() {
        val login = openLogin()
        login.logIn("jane", "secret123")
        var next: Intent? = null
        // Polls until login starts an activity and keeps that intent.
        waitFor("HomeScreen started") { next = nextStarted(login); next != null }
        assertEquals(HomeScreen::class.java.name, next!!.component!!.className)
        val user = offMain { dao().getUser() }!!
        assertEquals(7, user.userId)
        assertEquals("jane@sunny.test", user.userEmail)
        assertEquals(StubServer.tenant, user.daycareCode)
        // The server's tokens map the stored token to user id 7, the same id as userId.
        assertEquals(7, StubServer.store.getJSONObject("tokens").optInt(user.userToken))
        assertEquals(user.userToken, app.userToken)
        assertEquals("Jane Doe", app.userName)
        assertEquals("Lead Teacher", app.userJobTitle)
        // Login finishes itself after opening home.
        assertTrue(login.isFinishing)
    }

    @Test
    fun emptyFieldShowsTheAlertAndSendsNothing() {
        val login = openLogin()
        login.logIn("jane", "")
        // The empty password is caught by an alert, and no login request is sent.
        assertEquals(app.getString(R.string.fillRequiredFields), dialogMessage())
        settle(300)
        assertTrue(StubServer.requests.none { it.contains("auth/login") })
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = openLogin()
        login.logIn("jane", "wrong")
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast())
        // The progress indicator is hidden again after the error.
        assertEquals(View.GONE, login.findViewById<View>(R.id.pb_indicator).visibility)
        assertNull(nextStarted(login))
        assertNull(offMain { dao().getUser() })
    }

    @Test
    fun parentAccountIsRefusedWithTheParentAppDialog() {
        val login = openLogin()
        login.logIn("mary", "parent123")
        // A parent's credentials get the parent-app message, and no user is stored.
        waitFor("parent-app dialog") { dialogMessage() == app.getString(R.string.parenAppErrorMessage) }
        assertNull(nextStarted(login))
        assertNull(offMain { dao().getUser() })
    }

    @Test
    fun unsupportedVersionShowsTheUpdateDialog() {
        // Setting the server's mobileVersion to "0.1" makes login stop at the update dialog, with
        // no user stored.
        StubServer.mobileVersion = "0.1"
        val login = openLogin()
        login.logIn("jane", "secret123")
        waitFor("update dialog") { dialogMessage() == app.getString(R.string.updateYourMobileApp) }
        assertNull(nextStarted(login))
        assertNull(offMain { dao().getUser() })
    }

    /** FileProvider keeps the roots it first saw, but each Robolectric test has its own external storage. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun contactSupportMailsTheLogFile() {
        // Stands in for an installed mail app that answers mailto SENDTO intents.
        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        val login = openLogin()
        login.logIn("jane", "wrong") // a failed call writes the log
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() != null }
        settle(300)
        // The chooser starts as soon as the button is clicked, so no wait is needed.
        login.findViewById<View>(R.id.contactSupport).performClick()
        val chooser = nextStarted(login)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mailIntent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mailIntent.action)
        assertEquals(mail, mailIntent.component)
        // The subject starts with the app name followed by ": Log-".
        assertTrue(mailIntent.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith(app.getString(R.string.app_name) + ": Log-"))
        val attached = mailIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val log = LogFileClass(login).getLogFile()
        assertTrue(log.readText().contains("Response Error https://app.childcare-portal.example/api/auth/login"))
        // The attachment must be the URI FileProvider builds for the same log file under the app's
        // authority.
        assertEquals(FileProvider.getUriForFile(app, "com.valnovia.app4DaycareTeacherApp.fileprovider", log), attached)
    }

    @Test
    fun contactSupportWithoutAMailAppShowsTheNoMailDialog() {
        val login = openLogin()
        // No mail app is registered in this test.
        login.findViewById<View>(R.id.contactSupport).performClick()
        assertEquals(app.getString(R.string.nomailservice), dialogMessage())
        assertNull(nextStarted(login))
    }

    @Test
    fun writingTheLogLeavesNoFileOpen() {
        val login = openLogin()
        login.logIn("jane", "wrong") // a failed call writes the log
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() != null }
        settle(300)
        val log = LogFileClass(login).getLogFile()
        assertTrue(log.readText().contains("Response Error"))
        // Lists the process's open file descriptors under /proc/self/fd and keeps those that
        // resolve to the log. Entries that cannot be resolved are skipped through runCatching.
        val open = java.io.File("/proc/self/fd").listFiles()!!.filter { runCatching { it.canonicalPath }.getOrNull() == log.canonicalPath }
        assertEquals(0, open.size)
    }
}
