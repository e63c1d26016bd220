package com.valnovia.a360daycareteacherapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.afollestad.materialdialogs.WhichButton
import com.valnovia.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
        types.scrollToPosition(6)
        waitFor("the type $type") { row(types, type) != null }
        row(types, type)!!.performClick()
        val students = list(screen<SelectStudentToAddActivityFragment>())
        waitFor("the children") { row(students, "Adam Smith") != null }
        if (children.isEmpty()) return students
        children.forEach { row(students, it)!!.performClick() }
        clickMenu(R.id.apply)
        return screen<AddActivityFragment>().requireView()
    }

    private fun View.box(): EditText = findViewById(R.id.eet_textFieldEditText)

    private fun added() = StubServer.records("activities").filter { it.optInt("id") > 517 }

    private fun ids(o: JSONObject, name: String) = o.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }

    @Test
    fun addsAnActivityWithEveryFieldTypeForThePickedChildrenAndReturnsToTheClass() {
        val form = openForm("Daily report", "Adam Smith", "Lina Haddad")
        val fixed = form.findViewById<ViewGroup>(R.id.fixedFields)
        val custom = form.findViewById<ViewGroup>(R.id.customFields)
        pickDate(fixed.getChildAt(0), today.minusDays(1))
        pickTime(fixed.getChildAt(1), 9, 30)
        custom.getChildAt(0).box().setText("Sunny day")
        custom.getChildAt(1).box().setText("Played in the sand")
        val cups = custom.getChildAt(2).box()
        cups.setText("9")
        cups.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cups.width - cups.paddingRight - 1f, cups.height / 2f, 0))
        assertEquals("", cups.text.toString())
        cups.setText("2.5")
        custom.getChildAt(3).performClick()
        latestMaterialDialog().clickItem("Calm")
        custom.getChildAt(4).findViewById<View>(R.id.cl_multiSelectFieldView).performClick()
        latestMaterialDialog().apply { clickItem("Painting"); clickItem("Music"); press(WhichButton.POSITIVE) }
        assertTrue(hasText(custom.getChildAt(4), "Painting") && hasText(custom.getChildAt(4), "Music"))
        pickTime(custom.getChildAt(5), 15, 5)
        assertEquals("3:05 PM", text(custom.getChildAt(5), R.id.tv_dateValueLabel))
        form.findViewById<View>(R.id.otherFields).box().setText("Good day")

        clickMenu(R.id.submit)
        waitFor("back on the class") { destination() == R.id.nav_classes_details }
        assertEquals(app.getString(R.string.activityCreateSuccessMessage), toast())
        assertEquals(listOf(101, 102), added().map { it.getInt("child_id") })
        for (a in added()) {
            assertEquals(6, a.getInt("type_id"))
            assertEquals(today.minusDays(1).toString(), a.getString("date"))
            assertEquals("9:30 AM", a.getString("time"))
            assertEquals("Good day", a.getString("notes"))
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
            pullToRefresh(typesScreen.requireView())
            row(types, "Meal")!!.performClick()
            waitFor("the children screen") { destination() == R.id.nav_select_student_to_add_activity && typesScreen.view == null }
        }
        settle()
        assertEquals(R.id.nav_select_student_to_add_activity, destination())
    }

    @Test
    fun noChildPickedAndEmptyRequiredFieldsShowTheirMessagesAndAddNothing() {
        openForm("Meal")
        clickMenu(R.id.apply)
        assertEquals(app.getString(R.string.noStudentSelected), toast())
        assertEquals(R.id.nav_select_student_to_add_activity, destination())

        val students = list(screen<SelectStudentToAddActivityFragment>())
        row(students, "Adam Smith")!!.performClick()
        clickMenu(R.id.apply)
        val form = screen<AddActivityFragment>().requireView()
        clickMenu(R.id.submit)
        waitFor("the date message") { toast() == "The date field is required." }
        pickDate(form.findViewById<ViewGroup>(R.id.fixedFields).getChildAt(0), today)
        clickMenu(R.id.submit)
        waitFor("the amount message") { toast() == "The Amount eaten field is required." }
        assertEquals(R.id.nav_add_activity, destination())
        assertEquals(emptyList<JSONObject>(), added())
    }

    @Test
    fun photoTypeUploadsThePickedImageAsTheImagePart() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val form = openForm("Photo", "Adam Smith")
        val imageField = form.findViewById<ViewGroup>(R.id.otherFields).getChildAt(0)
        assertEquals(app.getString(R.string.image), text(imageField, R.id.tv_label))
        val photo = File(app.cacheDir, "garden.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        imageField.performClick()
        waitFor("the picker") { shadowOf(home).peekNextStartedActivityForResult() != null }
        val request = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("the picked image") { text(imageField, R.id.tv_labelValue) == "garden.png" }
        pickDate(form.findViewById<ViewGroup>(R.id.fixedFields).getChildAt(0), today)
        form.findViewById<ViewGroup>(R.id.customFields).getChildAt(0).box().setText("Tulips")

        clickMenu(R.id.submit)
        waitFor("back on the class") { destination() == R.id.nav_classes_details }
        val saved = added().single()
        assertEquals(14, saved.getInt("type_id"))
        assertEquals("Tulips", saved.getJSONObject("other").getString("caption"))
        assertArrayEquals(photo.readBytes(), StubServer.uploads[saved.getString("image")]!!.bytes)
    }
}
