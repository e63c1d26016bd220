/*
 * Drives the password-reset screen, opened through the login screen's link, and checks what
 * reaches StubServer's "password_resets" records. submit types into the username field and taps
 * submit. The tests then watch the progress indicator, the alert dialog and the latest toast.
 */
package com.valnovia.a360daycareteacherapp

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import com.valnovia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ForgotPasswordTest : AppTest() {
    /** Opens the screen the way the user does: the link on the login screen. */
    private fun openFromLogin(): ForgetPasswordActivity {
        // Opening through the login link also checks the intent LoginActivity starts, and that
        // same intent builds the reset activity.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.forgetPassword).performClick()
        val next = nextStarted(login)!!
        assertEquals(ForgetPasswordActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(ForgetPasswordActivity::class.java, next).setup().get()
    }

    private fun ForgetPasswordActivity.submit(text: String) {
        findViewById<TextInputLayout>(R.id.username).editText!!.setText(text)
        findViewById<View>(R.id.submitButton).performClick()
    }

    /**
     * One record per reset request the server accepted.
     */
    private fun resets() = StubServer.records("password_resets")

    @Test
    fun resetLinkIsRequestedForTheTypedEmail() {
        val screen = openFromLogin()
        screen.submit("jane@sunny.test")
        // The spinner shows at once, before any answer, and is hidden (GONE) once the call ends.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.pb_forgotPasswordIndicator).visibility)
        waitFor("spinner hidden") { screen.findViewById<View>(R.id.pb_forgotPasswordIndicator).visibility == View.GONE }
        assertEquals(listOf("jane@sunny.test"), resets().map { it.optString("email") })
        // A successful request shows no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyFieldShowsTheAlertAndUnknownEmailTheServersMessage() {
        val screen = openFromLogin()
        // An empty field is rejected on the device with an alert dialog showing the
        // fillRequiredFields string.
        screen.submit("")
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(app.getString(R.string.fillRequiredFields),
            dialog.view.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())
        // Waits briefly so any request would have been made, then checks that none reached
        // forgot-password.
        settle(300)
        assertTrue(StubServer.requests.none { it.contains("forgot-password") })

        screen.submit("nobody@sunny.test")
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() != null }
        // The toast shows the server's own error text, the spinner is hidden, and nothing is
        // recorded.
        assertEquals("We can't find a user with that e-mail address.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.pb_forgotPasswordIndicator).visibility)
        assertTrue(resets().isEmpty())
    }
}
