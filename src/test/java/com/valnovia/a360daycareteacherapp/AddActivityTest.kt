/*
 * Drives the add-activity flow through the app's own screens and then checks what StubServer
 * stored. openForm walks from the activities tab's add button, through the type list and the
 * children list, to the form. Most tests then fill fields by their child index inside fixedFields,
 * customFields and otherFields before pressing submit. Results are read back with added(), which
 * keeps only activity records above id 517, and ids(), which flattens a JSON array of options into
 * their ids. Several tests hold StubServer.lock so that a server answer arrives only after the
 * user's next step, then check that the late answer leaves the app on the expected screen.
 */
package com.valnovia.a360daycareteacherapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.valnovia.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class AddActivityTest : ActivitiesScreens() {

    /** Activities tab → add button → the type [type] → the children [children] ticked → the form (the children list when none). */
    private fun openForm(type: String, vararg children: String): View {
        openActivitiesTab().requireView().findViewById<View>(R.id.fab).performClick()
        val types = list(screen<GetAllActivitiesFragment>())
        waitFor("the activity types") { row(types, "Meal") != null }
        // Once the first rows are bound, the list is scrolled to position 6 so that a type further
        // down can get a bound row before row() looks for it.
        types.scrollToPosition(6)
        waitFor("the type $type") { row(types, type) != null }
        row(types, type)!!.performClick()
        val students = list(screen<SelectStudentToAddActivityFragment>())
        waitFor("the children") { row(students, "Adam Smith") != null }
        // Callers use this to press apply with nothing ticked, or to tick rows themselves as the
        // recycling tests do.
        if (children.isEmpty()) return students
        // Rows are ticked in argument order, and a name without a bound row throws at the !!, so
        // every named child must be visible without scrolling.
        children.forEach { row(students, it)!!.performClick() }
        clickMenu(R.id.apply)
        return screen<AddActivityFragment>().requireView()
    }

    private fun View.box(): EditText = findViewById(R.id.eet_textFieldEditText)

    /**
     * These are the activity records on StubServer whose id is above 517; tests compare them to
     * see what a submit created, and expect an empty list when nothing was saved.
     */
    private fun added() = StubServer.records("activities").filter { it.optInt("id") > 517 }

    /**
     * Maps the JSON array under [name] to the id of each object, in array order; for example,
     * objects with ids 14 and 16 give [14, 16].
     */
    private fun ids(o: JSONObject, name: String) = o.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }

    @Test
    fun addsAnActivityWithEveryFieldTypeForThePickedChildrenAndReturnsToTheClass() {
        val form = openForm("Daily report", "Adam Smith", "Lina Haddad")
        val fixed = form.findViewById<ViewGroup>(R.id.fixedFields)
        val custom = form.findViewById<ViewGroup>(R.id.customFields)
        // Fixed field 0 takes the date and field 1 the time; the asserts below expect yesterday's
        // date string and 9:30 AM on every record.
        pickDate(fixed.getChildAt(0), today.minusDays(1))
        pickTime(fixed.getChildAt(1), 9, 30)
        custom.getChildAt(0).box().setText("Sunny day")
        custom.getChildAt(1).box().setText("Played in the sand")
        val cups = custom.getChildAt(2).box()
        cups.setText("9")
        // An ACTION_UP at half height, one pixel left of the right padding, lands at the far end
        // of the text area; the next assert expects that touch to empty the field, and 2.5 is
        // entered afterwards.
        cups.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cups.width - cups.paddingRight - 1f, cups.height / 2f, 0))
        assertEquals("", cups.text.toString())
        cups.setText("2.5")
        // Field 3 opens a single-choice dialog, and field 4 opens a multi-select whose dialog
        // needs the positive button; both are stored as objects with an id.
        custom.getChildAt(3).performClick()
        latestMaterialDialog().clickItem("Calm")
        custom.getChildAt(4).findViewById<View>(R.id.cl_multiSelectFieldView).performClick()
        latestMaterialDialog().apply { clickItem("Painting"); clickItem("Music"); press(WhichButton.POSITIVE) }
        assertTrue(hasText(custom.getChildAt(4), "Painting") && hasText(custom.getChildAt(4), "Music"))
        pickTime(custom.getChildAt(5), 15, 5)
        // pickTime takes 24-hour input, so 15:05 shows as 3:05 PM and is sent in that same form.
        assertEquals("3:05 PM", text(custom.getChildAt(5), R.id.tv_dateValueLabel))
        form.findViewById<View>(R.id.otherFields).box().setText("Good day")

        clickMenu(R.id.submit)
        waitFor("back on the class") { destination() == R.id.nav_classes_details }
        assertEquals(app.getString(R.string.activityCreateSuccessMessage), toast())
        // One record is expected per ticked child, for 101 and then 102, and each carries the same
        // values.
        assertEquals(listOf(101, 102), added().map { it.getInt("child_id") })
        for (a in added()) {
            assertEquals(6, a.getInt("type_id"))
            assertEquals(today.minusDays(1).toString(), a.getString("date"))
            assertEquals("9:30 AM", a.getString("time"))
            assertEquals("Good day", a.getString("notes"))
            // Custom field values travel inside the nested other object under their own keys,
            // while date, time and notes sit at the top level.
            val other = a.getJSONObject("other")
            assertEquals("Sunny day", other.getString("report_title"))
            assertEquals("Played in the sand", other.getString("report_body"))
            assertEquals("2.5", other.getString("report_water_cups"))
            assertEquals(11, other.getJSONObject("report_mood").getInt("id"))
            assertEquals(listOf(14, 16), ids(other, "report_games"))
            assertEquals("3:05 PM", other.getString("report_pickup"))
        }
    }

    @Test
    fun pickingATypeWhileTheTypesReloadIsQuiet() {
        openActivitiesTab().requireView().findViewById<View>(R.id.fab).performClick()
        val typesScreen = screen<GetAllActivitiesFragment>()
        val types = list(typesScreen)
        waitFor("the activity types") { row(types, "Meal") != null }
        synchronized(StubServer.lock) { // the reloaded types wait until the user has picked one
            // Pulling to refresh starts a reload of the types whose answer stays blocked while the
            // lock is held.
            pullToRefresh(typesScreen.requireView())
            row(types, "Meal")!!.performClick()
            // The lock is kept until navigation has reached the children screen and the types
            // screen's view is gone, so the reload can only answer after that view is destroyed.
            waitFor("the children screen") { destination() == R.id.nav_select_student_to_add_activity && typesScreen.view == null }
        }
        // settle gives the released answer time to arrive, and the app must still be on the
        // children screen afterwards.
        settle()
        assertEquals(R.id.nav_select_student_to_add_activity, destination())
    }

    @Test
    fun noChildPickedAndEmptyRequiredFieldsShowTheirMessagesAndAddNothing() {
        openForm("Meal")
        // Applying with nothing ticked shows the noStudentSelected toast and stays on the children
        // screen.
        clickMenu(R.id.apply)
        assertEquals(app.getString(R.string.noStudentSelected), toast())
        assertEquals(R.id.nav_select_student_to_add_activity, destination())

        val students = list(screen<SelectStudentToAddActivityFragment>())
        row(students, "Adam Smith")!!.performClick()
        clickMenu(R.id.apply)
        val form = screen<AddActivityFragment>().requireView()
        // Required fields are checked one at a time on submit: first the missing date, then, once
        // a date is picked, the Meal type's Amount eaten field.
        clickMenu(R.id.submit)
        waitFor("the date message") { toast() == "The date field is required." }
        pickDate(form.findViewById<ViewGroup>(R.id.fixedFields).getChildAt(0), today)
        clickMenu(R.id.submit)
        waitFor("the amount message") { toast() == "The Amount eaten field is required." }
        assertEquals(R.id.nav_add_activity, destination())
        // Neither failed submit may create a record.
        assertEquals(emptyList<JSONObject>(), added())
    }

    @Test
    fun photoTypeUploadsThePickedImageAsTheImagePart() {
        // Camera permission is granted first; tapping the image field is then expected to start an
        // activity for a result, whose answer the test supplies by hand.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val form = openForm("Photo", "Adam Smith")
        val imageField = form.findViewById<ViewGroup>(R.id.otherFields).getChildAt(0)
        assertEquals(app.getString(R.string.image), text(imageField, R.id.tv_label))
        // A 64-byte file in the cache dir serves as the picked photo, and its bytes are later
        // compared with what StubServer received.
        val photo = File(app.cacheDir, "garden.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        imageField.performClick()
        waitFor("the picker") { shadowOf(home).peekNextStartedActivityForResult() != null }
        val request = shadowOf(home).nextStartedActivityForResult
        // The result goes back through the same request intent with RESULT_OK and a file Uri, and
        // the field is then expected to show the file's name.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("the picked image") { text(imageField, R.id.tv_labelValue) == "garden.png" }
        pickDate(form.findViewById<ViewGroup>(R.id.fixedFields).getChildAt(0), today)
        form.findViewById<ViewGroup>(R.id.customFields).getChildAt(0).box().setText("Tulips")

        clickMenu(R.id.submit)
        waitFor("back on the class") { destination() == R.id.nav_classes_details }
        val saved = added().single()
        assertEquals(14, saved.getInt("type_id"))
        assertEquals("Tulips", saved.getJSONObject("other").getString("caption"))
        // The record's image value is the key under which StubServer.uploads holds the uploaded
        // part, and that part's bytes must match the file.
        assertArrayEquals(photo.readBytes(), StubServer.uploads[saved.getString("image")]!!.bytes)
    }

    @Test
    fun anUnreadableAnswerToSavingShowsTheErrorInsteadOfWaiting() {
        val form = openForm("Mood", "Adam Smith")
        pickDate(form.findViewById<ViewGroup>(R.id.fixedFields).getChildAt(0), today)
        // Replaces the answer to the create request with an HTML page, so the app receives a body
        // that is not JSON.
        StubServer.rawAnswers["POST /api/teachers/activities"] = "<html><body>502 Bad Gateway</body></html>"
        clickMenu(R.id.submit)
        waitFor("the error") { toast() == app.getString(R.string.errorOccurred) }
        // The progress indicator must be hidden again and the form left open.
        assertEquals(View.GONE, form.findViewById<View>(R.id.pb_classesIndicator).visibility)
        assertEquals(R.id.nav_add_activity, destination())
    }

    /**
     * Reads the labels of the chips in ll_ShipContainer, in their layout order.
     */
    private fun chips(field: View): List<String> = field.findViewById<ViewGroup>(R.id.ll_ShipContainer)
        .let { c -> (0 until c.childCount).map { text(c.getChildAt(it), R.id.tv_label) } }

    /**
     * Presses the clear icon on the chip at [position]; the positions after it shift down by one
     * once that chip is removed.
     */
    private fun clearChip(field: View, position: Int) =
        field.findViewById<ViewGroup>(R.id.ll_ShipContainer).getChildAt(position).findViewById<View>(R.id.iv_chipClear).performClick()

    /** Opens the multi-select [field]'s dialog and confirms what it preselects. */
    private fun reconfirm(field: View) {
        field.findViewById<View>(R.id.cl_multiSelectFieldView).performClick()
        latestMaterialDialog().press(WhichButton.POSITIVE)
    }

    @Test
    fun aMultiSelectReopensWithTheChipsShownAfterConfirmingTwiceAndClearingOne() {
        val form = openForm("Daily report", "Adam Smith")
        val games = form.findViewById<ViewGroup>(R.id.customFields).getChildAt(4)
        games.findViewById<View>(R.id.cl_multiSelectFieldView).performClick()
        latestMaterialDialog().apply { clickItem("Painting"); clickItem("Music"); press(WhichButton.POSITIVE) }
        // Confirming a second time must not add the same options again, so there are still two
        // chips.
        reconfirm(games)
        assertEquals(listOf("Painting", "Music"), chips(games))
        clearChip(games, 0)
        // After Painting is cleared, reconfirming must not bring it back through the dialog's
        // preselection.
        reconfirm(games)
        assertEquals(listOf("Music"), chips(games))

        pickDate(form.findViewById<ViewGroup>(R.id.fixedFields).getChildAt(0), today)
        clickMenu(R.id.submit)
        waitFor("back on the class") { destination() == R.id.nav_classes_details }
        assertEquals(listOf(16), ids(added().single().getJSONObject("other"), "report_games"))
    }

    @Test
    fun editClearsTheSavedChipsTheUserClearsWhateverTheirOrder() {
        // Rewrites record 507's report_games under StubServer.lock so that three chips are saved:
        // Music, Blocks and Kites.
        synchronized(StubServer.lock) {
            StubServer.record("activities", 507)!!.getJSONObject("other").put("report_games", org.json.JSONArray()
                .put(JSONObject().put("id", 16).put("value", "Music")).put(JSONObject().put("id", 13).put("value", "Blocks"))
                .put(JSONObject().put("id", 99).put("value", "Kites"))) // an option the type no longer has
        }
        val tab = openActivitiesTab()
        // The daily report row for Maya Rossi, the one edited below, lies further down, so the
        // list is scrolled before waiting for it to bind.
        list(tab).scrollToPosition(5)
        waitFor("the daily report's row") { row(list(tab), "Maya Rossi") != null }
        row(list(tab), "Maya Rossi")!!.findViewById<View>(R.id.edit).performClick()
        val custom = screen<AddActivityFragment>().requireView().findViewById<ViewGroup>(R.id.customFields)
        // Six custom fields show that the form has built the type's fields with the saved values.
        waitFor("the saved values") { custom.childCount == 6 }
        val games = custom.getChildAt(4)
        assertEquals(listOf("Music", "Blocks", "Kites"), chips(games))
        // Kites at index 2 is cleared first, so Music stays at index 0; clearing index 0 then
        // leaves only Blocks, and reconfirming must not restore either chip.
        clearChip(games, 2)
        clearChip(games, 0)
        reconfirm(games)
        assertEquals(listOf("Blocks"), chips(games))

        clickMenu(R.id.submit)
        waitFor("back on the class") { destination() == R.id.nav_classes_details }
        // The edit updates record 507 in place, and only Blocks' id 13 remains.
        assertEquals(listOf(13), ids(StubServer.record("activities", 507)!!.getJSONObject("other"), "report_games"))
    }

    /**
     * Finishes a form that is already open for Mood: picks today's date, submits, waits for the
     * class screen and returns the child ids of the new records.
     */
    private fun submitMood(): List<Int> {
        pickDate(screen<AddActivityFragment>().requireView().findViewById<ViewGroup>(R.id.fixedFields).getChildAt(0), today)
        clickMenu(R.id.submit)
        waitFor("back on the class") { destination() == R.id.nav_classes_details }
        return added().map { it.getInt("child_id") }
    }

    @Test
    fun aChildTickedThenScrolledOffScreenIsPassedOnAndOtherRowsShowTheirOwnTick() {
        val students = openForm("Mood") as RecyclerView
        students.setItemViewCacheSize(0) // rows scrolled off are rebound at once, as in a longer list
        // With the view cache at zero, Adam's row is rebound for another child once it scrolls
        // off, and Maya's row must not show his tick.
        row(students, "Adam Smith")!!.performClick()
        students.scrollToPosition(5)
        waitFor("Adam off screen") { row(students, "Maya Rossi") != null && row(students, "Adam Smith") == null }
        assertFalse(row(students, "Maya Rossi")!!.findViewById<CheckBox>(R.id.checkBox).isChecked)
        students.scrollToPosition(0)
        waitFor("Adam on screen") { row(students, "Adam Smith") != null }
        // When Adam's row scrolls back on screen, it is rebound and must show his kept tick.
        assertTrue(row(students, "Adam Smith")!!.findViewById<CheckBox>(R.id.checkBox).isChecked)
        students.scrollToPosition(5)
        waitFor("Adam off screen") { row(students, "Adam Smith") == null }
        // Apply is pressed while Adam's row is not bound, so his selection has to come from stored
        // state rather than visible rows.
        clickMenu(R.id.apply)
        assertEquals(listOf(101), submitMood())
    }

    @Test
    fun applyingAgainAfterComingBackPassesOnOnlyTheNewPick() {
        val students = openForm("Mood") as RecyclerView
        row(students, "Adam Smith")!!.performClick()
        clickMenu(R.id.apply)
        screen<AddActivityFragment>()
        home.onBackPressed()
        val again = list(screen<SelectStudentToAddActivityFragment>())
        row(again, "Adam Smith")!!.performClick()
        row(again, "Lina Haddad")!!.performClick()
        clickMenu(R.id.apply)
        // The expected [102] means that after coming back, the clicks on Adam Smith and Lina
        // Haddad leave only Lina selected.
        assertEquals(listOf(102), submitMood())
    }

    @Test
    fun applyBeforeTheChildrenLoadSaysNoneIsSelected() {
        openActivitiesTab().requireView().findViewById<View>(R.id.fab).performClick()
        val types = list(screen<GetAllActivitiesFragment>())
        waitFor("the type Meal") { row(types, "Meal") != null }
        // With the lock held, the children never arrive, so apply runs on an empty list and must
        // report that no child is selected.
        synchronized(StubServer.lock) {
            row(types, "Meal")!!.performClick()
            screen<SelectStudentToAddActivityFragment>()
            clickMenu(R.id.apply)
        }
        assertEquals(app.getString(R.string.noStudentSelected), toast())
    }

    @Test
    fun refreshingTheChildrenWhileMovingOnToTheFormKeepsTheAppRunning() {
        val students = openForm("Mood") as RecyclerView
        row(students, "Adam Smith")!!.performClick()
        // Counts the children requests made so far; the wait below expects the refresh to add
        // exactly one.
        val asked = requested("children?group_id=1")
        pullToRefresh(screen<SelectStudentToAddActivityFragment>().requireView())
        clickMenu(R.id.apply)
        screen<AddActivityFragment>()
        // The refresh's answer lands while the form is showing, and settle lets it finish before
        // going back.
        waitFor("the children again") { requested("children?group_id=1") == asked + 1 }
        settle()
        home.onBackPressed()
        row(list(screen<SelectStudentToAddActivityFragment>()), "Lina Haddad")!!.performClick()
        clickMenu(R.id.apply)
        // After going back, only Lina is ticked, so the second apply passes on child 102 alone.
        assertEquals(listOf(102), submitMood())
    }
}
