/*
 * Exercises the profile, edit-profile, password, picture and logout flows of HomeScreen under
 * Robolectric against the stub server and the locally stored user. Tests reach the screens through
 * openHome, openProfile or openEditProfile, which assign the shared home and controller fields, so
 * one of them must run before any helper that reads home. Results are checked in three places: the
 * views on screen, the server's record for user 7 through server, and the stored user read off the
 * main thread through stored. Blocks that hold StubServer.lock keep the server's answers waiting
 * while the test navigates, so late answers can be checked against the screen shown by then.
 */
package com.valnovia.a360daycareteacherapp

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.valnovia.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

class ProfileTest : AppTest() {
    /**
     * Assigned by openHome; the test for a failure before the user is read assigns home itself and
     * never sets controller.
     */
    private lateinit var home: HomeScreen
    private lateinit var controller: ActivityController<HomeScreen>

    private fun openHome() {
        storeTeacher()
        controller = Robolectric.buildActivity(HomeScreen::class.java).setup()
        home = controller.get()
        // An adapter on rv_recyclerView means the home list is bound, so later navigation starts
        // from a loaded home.
        waitFor("the classes") { home.findViewById<RecyclerView>(R.id.rv_recyclerView)?.adapter != null }
    }

    /**
     * fromHome = true reuses an already opened home, letting a test change server state in
     * between.
     */
    private fun openProfile(fromHome: Boolean = false) {
        if (!fromHome) openHome()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_profile_fragment, 0)
        // Waits for a shown name and for the progress indicator to be GONE, so the server's answer
        // has been handled, not just a first value put on screen.
        waitFor("the profile") { home.findViewById<TextView>(R.id.profileName)?.text?.isNotEmpty() == true && loaded() }
        settle() // every profile answer in flight lands before the screen is left
        // Clears the activities started so far, so later assertNull(nextStartedActivity) checks
        // see only what the test's own actions start.
        shadowOf(home).clearNextStartedActivities()
    }

    private fun openEditProfile() {
        openProfile()
        click(R.id.editProfileButton)
        // saveInfoButton exists only once the edit screen's view is built.
        waitFor("edit profile") { home.findViewById<View>(R.id.saveInfoButton) != null }
    }

    /**
     * False while the indicator view is not in the hierarchy.
     */
    private fun loaded() = home.findViewById<View>(R.id.pb_profileIndicator)?.visibility == View.GONE

    private fun destination() = home.findNavController(R.id.fl_mainFragmentView).currentDestination?.id

    /**
     * Gives the string "null" when the view is missing, because toString is called on a nullable
     * text.
     */
    private fun text(id: Int) = home.findViewById<TextView>(id)?.text.toString()

    /**
     * Fields are TextInputLayouts; the !! fails if a layout has no EditText.
     */
    private fun field(id: Int): EditText = home.findViewById<TextInputLayout>(id).editText!!

    private fun click(id: Int) = home.findViewById<View>(id).performClick()

    /** Taps change picture and answers the gallery with a [width] x [height] picture, then waits for the crop screen. */
    private fun pickPicture(name: String, width: Int, height: Int) {
        // CAMERA must be granted beforehand; without it the first activity started for a result is
        // the permission request, not the picker.
        click(R.id.changePictureButton)
        val pick = shadowOf(home).nextStartedActivityForResult!!
        val picked = File(app.cacheDir, name)
        // A solid blue bitmap saved as PNG at quality 100 gives the picker a real image file of
        // the requested size.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        FileOutputStream(picked).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Answers the pick intent with RESULT_OK and a file Uri, as a gallery would.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor("the crop screen") { destination() == R.id.nav_crop_image_fragment }
    }

    /**
     * The !! fails the test if the server has no user 7.
     */
    private fun server() = StubServer.record("users", 7)!!

    /**
     * Null once the stored user has been removed.
     */
    private fun stored() = offMain { dao().getUser() }

    /**
     * Null when there is no MaterialDialog or it has no message view.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.view?.contentLayout
        ?.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message)?.text?.toString()

    @Test
    fun showsTheProfileFromTheServerAndStoresIt() {
        // Changing the server's name first shows that the screen displays the server's answer, not
        // only the stored user.
        server().put("name", "Jane Q. Doe")
        openProfile()
        assertEquals("Jane Q. Doe", text(R.id.profileName))
        assertEquals("teacher", text(R.id.profileType))
        waitFor("the stored user") { stored()?.userName == "Jane Q. Doe" }
        assertEquals("teacher", stored()!!.userJobTitle)
    }

    @Test
    fun changesThePasswordAndTheNewOneLogsIn() {
        openProfile()
        field(R.id.oldPassword).setText("secret123")
        field(R.id.password).setText("newpass1")
        field(R.id.retypePassword).setText("newpass1")
        click(R.id.changePasswordButton)
        // A successful change opens LoginActivity, writes the new password to the server and
        // clears the stored user; the second half logs in with the new password.
        waitFor("the login screen") { shadowOf(home).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertEquals(app.getString(R.string.passwordChangedSuccessfully), ShadowToast.getTextOfLatestToast())
        assertEquals("newpass1", server().optString("password"))
        waitFor("the user removed") { stored() == null }

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextInputLayout>(R.id.username).editText!!.setText("jane")
        login.findViewById<TextInputLayout>(R.id.password).editText!!.setText("newpass1")
        login.findViewById<View>(R.id.loginButton).performClick()
        waitFor("home") { shadowOf(login).nextStartedActivity?.component?.className == HomeScreen::class.java.name }
    }

    @Test
    fun editsTheProfileAndTheProfileShowsIt() {
        openEditProfile()
        assertEquals(R.id.nav_edit_profile, destination())
        // The edit form comes prefilled with the current email.
        assertEquals("jane@sunny.test", field(R.id.email).text.toString())
        field(R.id.parentName).setText("Janet Doe")
        field(R.id.mobileNumber).setText("0511111111")
        click(R.id.saveInfoButton)
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.profileChangedSuccessfully) }
        // The save must reach both the server record and the stored user, and going back must show
        // the new name on the profile.
        assertEquals("Janet Doe", server().optString("name"))
        assertEquals("0511111111", server().optString("mobile"))
        waitFor("the stored user") { stored()?.userMobile == "0511111111" }
        home.onBackPressed()
        waitFor("the profile again") { destination() == R.id.nav_profile_fragment && text(R.id.profileName) == "Janet Doe" }
    }

    @Test
    fun changesThePictureThroughPickAndCrop() {
        // Registers MediaStoreStandIn under the media store authority, so MediaStore inserts and
        // queries made during the crop land in it.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        openEditProfile()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        pickPicture("holiday.png", 300, 200)
        // Choosing the crop menu item uploads the image; the server record's image field then
        // changes from the teacher-7.png it starts with.
        shadowOf(home).clickMenuItem(R.id.cropImage)
        waitFor("the upload") { server().optString("image").startsWith("u") }
        val image = server().optString("image")
        // StubServer.uploads keeps the bytes received under that name; they must not be empty.
        assertTrue(StubServer.uploads[image]!!.bytes.isNotEmpty())
        waitFor("back on edit profile") { destination() == R.id.nav_edit_profile }
        assertEquals(app.getString(R.string.profileImageChangedSuccessfully), ShadowToast.getTextOfLatestToast())
        waitFor("the stored user") { stored()?.userImage == image }
        home.onBackPressed()
        // Each back step shows a screen that loads the new picture: the profile requests the small
        // size, and the step after it the large one.
        waitFor("the profile picture") { StubServer.requests.contains("GET /uploads/sunny/small/$image") }
        home.onBackPressed()
        waitFor("the drawer picture") { StubServer.requests.contains("GET /uploads/sunny/large/$image") }
    }

    @Test
    fun goingToEditBeforeTheProfileAnswersLeavesTheAnswerUnshown() {
        openHome()
        synchronized(StubServer.lock) { // the profile's answer waits until the user has moved on
            home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_profile_fragment, 0)
            waitFor("the profile") { home.findViewById<View>(R.id.editProfileButton) != null }
            click(R.id.editProfileButton)
            waitFor("edit profile") { home.findViewById<View>(R.id.saveInfoButton) != null }
        }
        settle()
        assertEquals(R.id.nav_edit_profile, destination())
        // The answer that arrived after the profile was left still updates the stored user, even
        // though it was never shown.
        waitFor("the stored user") { stored()?.userJobTitle == "teacher" }
    }

    @Test
    fun aFullSizePhotoOnTheCropScreenKeepsTheSavedStateSmall() {
        openEditProfile()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // 2000 x 1500 ARGB_8888 is 12,000,000 bytes of pixels, far above the 500,000-byte bound
        // checked below, so the check fails if that bitmap goes into the saved state.
        pickPicture("camera.png", 2000, 1500)
        controller.pause().stop() // the user switches apps: the saved state goes through a binder call, limited to 1 MB
        val state = Bundle().also { controller.saveInstanceState(it) }
        // Writing the Bundle to a Parcel and reading dataSize measures the bytes the binder call
        // would carry; the parcel is recycled afterwards.
        val size = Parcel.obtain().run { writeBundle(state); dataSize().also { recycle() } }
        assertTrue("saved state of $size bytes", size < 500_000)
    }

    @Test
    fun savingThenChangingThePictureBeforeTheSaveAnswersStillStoresTheEdit() {
        openEditProfile()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        field(R.id.parentName).setText("Janet Doe")
        synchronized(StubServer.lock) { // the save's answer waits until the crop screen shows
            click(R.id.saveInfoButton)
            pickPicture("portrait.png", 30, 20)
        }
        // The save's answer, arriving while the crop screen shows, still updates the stored user,
        // and the screen stays on crop.
        waitFor("the stored user") { stored()?.userName == "Janet Doe" }
        settle()
        assertEquals(R.id.nav_crop_image_fragment, destination())
    }

    @Test
    fun fallsBackToTheStoredUserWhenTheServerRefuses() {
        openHome()
        // Dropping the token makes the profile request refused; the screen then shows the stored
        // user's name and job title and the unauthorized dialog.
        synchronized(StubServer.lock) { StubServer.store.getJSONObject("tokens").remove(app.userToken) }
        openProfile(fromHome = true)
        assertEquals("Jane Doe", text(R.id.profileName))
        assertEquals("Lead Teacher", text(R.id.profileType))
        waitFor("the error dialog") { dialogText() == app.getString(R.string.anothorizedmessage) }
    }

    @Test
    fun aProfileThatFailsBeforeTheUserIsReadShowsTheStoredUser() {
        // Sets a token without storing the teacher, so the profile screen's background read finds
        // no user.
        app.userToken = StubServer.tokenFor("jane")
        home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        settle()
        synchronized(StubServer.lock) { // the profile's refusal waits until the teacher is stored
            StubServer.store.getJSONObject("tokens").remove(app.userToken)
            home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_profile_fragment, 0)
            waitFor("the profile") { home.findViewById<View>(R.id.profileName) != null }
            settle() // the screen's background read has found no user: she is stored only now, as if that read were slow
            storeTeacher()
        }
        // Once the refusal lands, the screen shows the user stored in the meantime.
        waitFor("the stored user shown") { text(R.id.profileName) == "Jane Doe" }
    }

    @Test
    fun passwordChangeNeedsEveryFieldAndShowsTheServersRefusal() {
        openProfile()
        field(R.id.oldPassword).setText("secret123")
        field(R.id.password).setText("newpass1")
        // With retypePassword still empty the check fails locally with the fill-required dialog.
        click(R.id.changePasswordButton)
        assertEquals(app.getString(R.string.fillRequiredFields), dialogText())
        field(R.id.retypePassword).setText("newpass1")
        field(R.id.oldPassword).setText("wrong-one")
        click(R.id.changePasswordButton)
        // The wrong old password is sent, is refused with the server's message, and leaves the
        // server password, the stored user and the started activities unchanged.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "The old password is incorrect." }
        assertTrue(StubServer.requests.contains("POST /api/profile/change-password"))
        assertEquals("secret123", server().optString("password"))
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals("jane", stored()!!.userKey)
    }

    @Test
    fun editNeedsEveryFieldAndShowsTheServersRefusal() {
        openEditProfile()
        field(R.id.username).setText("")
        // A blank username stops the save before any request is made.
        click(R.id.saveInfoButton)
        assertEquals(app.getString(R.string.fillRequiredFields), dialogText())
        field(R.id.username).setText("jane")
        field(R.id.email).setText("admin@sunny.test")
        click(R.id.saveInfoButton)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "The email has already been taken." }
        // One POST in all proves the first, blank attempt sent nothing.
        assertEquals(1, StubServer.requests.count { it == "POST /api/profile/edit" })
        assertEquals("jane@sunny.test", server().optString("email"))
        assertEquals("jane@sunny.test", stored()!!.userEmail)
    }

    @Test
    fun asksForTheCameraBeforePickingAndACancelledPickChangesNothing() {
        openEditProfile()
        click(R.id.changePictureButton)
        // Without CAMERA, the tap first asks for that permission and nothing else.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).nextStartedActivityForResult.intent.action)
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The test delivers the grant by calling onRequestPermissionsResult with the request's own
        // code and permissions.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pick = shadowOf(home).nextStartedActivityForResult!!
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        // A cancelled chooser with no data keeps the edit screen open and the server's image
        // unchanged.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        settle()
        assertEquals(R.id.nav_edit_profile, destination())
        assertEquals("teacher-7.png", server().optString("image"))
    }

    @Test
    fun logsOutFromTheProfileMenuAfterConfirming() {
        openProfile()
        shadowOf(home).clickMenuItem(R.id.logoutMenuText)
        assertEquals(app.getString(R.string.logoutConfirmationMessage), dialogText())
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        // After the negative button no activity has started.
        assertNull(shadowOf(home).nextStartedActivity)
        shadowOf(home).clickMenuItem(R.id.logoutMenuText)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // After confirming, LoginActivity starts, HomeScreen finishes and the stored user is
        // removed.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
        waitFor("the user removed") { stored() == null }
    }
}

/**
 * The system's media store (a host service): keeps each inserted image in a file and reports its path as DATA.
 * The bytes reach the file through Robolectric's stream registry (its file descriptors need java.io opened).
 */
private class MediaStoreStandIn : ContentProvider() {
    /**
     * Maps each inserted row id to its file; query and delete look ids up here.
     */
    private val files = HashMap<Long, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids follow the map's size: the first insert gets 1, the second 2.
        val id = files.size + 1L
        val file = File(context!!.cacheDir, "media-$id.jpg")
        files[id] = file
        return ContentUris.withAppendedId(uri, id).also {
            // Registering a supplier for the new Uri makes an output stream opened on it through
            // the content resolver write into the file.
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file) }
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf("_id", MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(ContentUris.parseId(uri), file(uri).path)) }

    /**
     * Reports one updated row without changing anything.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1

    /**
     * 1 when the id had a file, otherwise 0; only the map entry is removed, and the file stays on
     * disk.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = files.remove(ContentUris.parseId(uri))?.let { 1 } ?: 0

    override fun getType(uri: Uri) = "image/jpeg"

    /**
     * getValue throws NoSuchElementException for an id that was never inserted.
     */
    private fun file(uri: Uri) = files.getValue(ContentUris.parseId(uri))
}
