/*
 * Feeds HTTP responses to UtilsClass.showErrorDialog and ShowErrorDialogRunnable, then checks
 * which dialog or toast each status produces. Some responses are fetched from StubServer with Fuel
 * and others are built by hand. get() runs each request through offMain. showError() gives the
 * posted UI work 100 ms of real time before the latest dialog is read.
 */
package com.valnovia.a360daycareteacherapp

import Utils.ShowErrorDialogRunnable
import Utils.UtilsClass
import android.app.Activity
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import com.github.kittinunf.fuel.httpGet
import com.valnovia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

class ErrorDialogTest : AppTest() {
    private val configs = "https://app.school-portal.example/api/configs"

    private fun get(url: String, token: String = ""): Response = offMain { url.httpGet().header("token" to token).response().second }

    private fun latest(): MaterialDialog = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun MaterialDialog.text(id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun showError(res: Response, screen: Activity) {
        UtilsClass.showErrorDialog(res, screen)
        settle(100)
    }

    @Test
    fun unauthorizedLogsOutToLogin() {
        storeTeacher()
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        // The server rejects the unknown token with 401, which the error dialog turns into the
        // unauthorized prompt.
        val res = get(configs, "expired")
        assertEquals(401, res.statusCode)
        showError(res, home)
        val dialog = latest()
        assertEquals(app.getString(R.string.anothorizedtitle), dialog.text(com.afollestad.materialdialogs.R.id.md_text_title))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // Confirming logs out: LoginActivity starts, home finishes, the stored user is deleted and
        // the app token is cleared.
        assertEquals(LoginActivity::class.java.name, nextStarted(home)!!.component!!.className)
        assertTrue(home.isFinishing)
        waitFor("stored user deleted") { offMain { dao().getUser() } == null }
        assertEquals("", app.userToken)
    }

    @Test
    fun noConnectionServerMessageAndFieldErrors() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val message = com.afollestad.materialdialogs.R.id.md_text_message

        // This request gets no HTTP answer, which Fuel reports as status -1 and the dialog shows
        // as unableToConnect.
        val offline = get("https://app.school-portal.example:9/api/configs")
        assertEquals(-1, offline.statusCode)
        showError(offline, login)
        assertEquals(app.getString(R.string.unableToConnect), latest().text(message))
        latest().dismiss()

        // A 404 whose body carries a message is shown as a toast with that message, and no dialog
        // stays open.
        val notFound = get("https://app.school-portal.example/api/posts/999", StubServer.tokenFor("jane"))
        assertEquals(404, notFound.statusCode)
        showError(notFound, login)
        assertEquals("Post not found", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })

        // For a 422, each JSON key loses its other. prefix and becomes its own line; email gets
        // one extra space so both values start in the same column.
        val body = """{"other.email":"The email has already been taken.","other.mobile":"The mobile is invalid."}""".toByteArray()
        val invalid = Response(URL("https://app.school-portal.example/api/profile/edit"), 422,
            body = DefaultBody.from({ body.inputStream() }, { body.size.toLong() }))
        showError(invalid, login)
        assertEquals("- email:  The email has already been taken.\n- mobile: The mobile is invalid.", latest().text(message))
    }

    @Test
    fun anErrorPageThatIsNotJsonShowsTheGenericAlert() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val body = "<html><body>502 Bad Gateway</body></html>".toByteArray()
        val page = Response(URL(configs), 502, body = DefaultBody.from({ body.inputStream() }, { body.size.toLong() }))
        // The runnable is built and run directly on the test thread, and a 502 whose body is HTML
        // rather than JSON falls back to the generic errorOccurred message.
        ShowErrorDialogRunnable(1, page, null, login).run()
        assertEquals(app.getString(R.string.errorOccurred), latest().text(com.afollestad.materialdialogs.R.id.md_text_message))
    }
}
