/*
 * Builds a form for creating or editing one activity and sends it to the teacher activities API.
 * onViewCreated reads the fragment arguments and calls initializeScreen, which draws fields from
 * an "activityFields" JSON argument, draws only the fixed fields, or in edit mode fetches the
 * stored activity and fills the fields from it. Dynamically created fields share fieldsArray,
 * which is handed to ScreenFields and later walked by buildAPIString to turn each non-empty value
 * into a request parameter. The submit menu item triggers buildAPIString, and a picked image
 * reaches imageField and imageFile through onActivityResult. onDetach clears the field values and
 * sets the shared state to null.
 */
package com.valnovia.a360daycareteacherapp

import Fields.DateTimeField
import Fields.ImageField
import Fields.MultiSelectField
import Fields.MultilineTextField
import Fields.SingleSelectField
import Utils.ScreenFields
import Utils.UtilsClass
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.nguyenhoanglam.imagepicker.model.Image
import kotlinx.android.synthetic.main.add_activity_fragment.*
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.doAsync

class AddActivityFragment : Fragment() {
    /**
     * Holds field objects of mixed types; loseFocus, buildAPIString and onDetach check each
     * element's runtime type before acting on it, and buildAPIString and loseFocus unwrap the list
     * with !!, so they expect it to be non-null.
     */
    internal var fieldsArray : ArrayList<Any>? = ArrayList()
    private var dataString : ArrayList<String>? = ArrayList()
    private var images : ArrayList<String>? = ArrayList()
    private var dataIds : ArrayList<Int>? = ArrayList()
    private lateinit var globalVariableClass : GlobalVariableClass
    private var activityFields : JSONArray? = null

    internal var dateField : DateTimeField? = null
    internal var timeField : DateTimeField? = null
    private var imageField : ImageField? = null
    internal var noteField : MultilineTextField? = null
    /**
     * Read from the "isEditMode" argument in onViewCreated; several methods unwrap it with !!, so
     * they rely on onViewCreated having run first.
     */
    internal var isEdit : Boolean? = false
    /**
     * The default 0 makes buildAPIString send the "studentIds" argument list; getFieldsEdit
     * replaces it with the fetched activity's child id, so an edit sends that single id instead.
     */
    internal var studentId : Int? = 0
    /**
     * Set from the fetched record's id and appended to the update URL in buildAPIString.
     */
    internal var activityId : Int? = 0

    /**
     * Kept so buildAPIString can attach the picked file's path as the "image" upload.
     */
    private var imageFile : Image? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.add_activity_fragment, container, false)
    }

    /**
     * The date, time, note and image fields are not in fieldsArray, so they are cleared separately
     * after the loop; each field type has its own clearValues, which is why the type is checked
     * per element.
     */
    override fun onDetach() {
        super.onDetach()

        for(x in 0 until fieldsArray?.size!!)
        {
            val field = fieldsArray!![x]
            if(field is MultilineTextField)
            {
                field.clearValues()
            }
            else if(field is MultiSelectField)
            {
                field.clearValues()
            }
            else if(field is SingleSelectField)
            {
                field.clearValues()
            }
            else if(field is DateTimeField)
            {
                field.clearValues()
            }
        }

        fieldsArray?.iterator()
        fieldsArray?.clear()
        fieldsArray =  null
        imageField?.clearValues()
        noteField?.clearFocus()
        noteField?.clearValues()
        dateField?.clearValues()
        timeField?.clearValues()

        dataString?.iterator()
        dataString?.clear()
        dataString = null

        images?.iterator()
        images?.clear()
        images = null

        dataIds?.iterator()
        dataIds?.clear()
        dataIds = null

        activityFields = null
        imageFile = null
        isEdit = null
        activityId = null
        studentId = null
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A result for request code 1 is answered by reopening the gallery through imageField.
        if(requestCode == 1)
        {
            imageField?.openGallery()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        data?.let {
            // Only the first picked image is used.
            val images = it.getParcelableArrayListExtra<Image>("ImagePickerImages")!!

            // The file is rewritten with the rotation that UtilsClass.getRotation reports before
            // decoding, so the bitmap shown in imageField comes from the rewritten file.
            UtilsClass.reSaveBitmap(images[0].path, UtilsClass.getRotation(images[0].path))

            val theBitmap = BitmapFactory.decodeFile(images[0].path)
            // The image is stored only when imageField exists and the image has a name.
            imageField?.let {imageField ->
                images[0].name?.let {
                    imageField.setValue(it, theBitmap)
                    imageFile = images[0]
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        isEdit = arguments?.getBoolean("isEditMode", false)

        if(isEdit!! && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            (activity as AppCompatActivity?)?.supportActionBar?.title = getString(R.string.editActivity)

        // Supplies the userToken sent with both the fetch and the submit requests.
        globalVariableClass = activity?.application as GlobalVariableClass

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            srl_swipeRefreshLayout?.setColorSchemeColors(this.activity!!.getColor(R.color.colorPrimary))
        else
            srl_swipeRefreshLayout?.setColorSchemeColors(Color.parseColor("#5C77C5"))

        // Clears the field list and all three containers before redrawing, so initializeScreen
        // starts again from empty views.
        srl_swipeRefreshLayout?.setOnRefreshListener {
            fieldsArray?.clear()
            fixedFields?.removeAllViews()
            customFields?.removeAllViews()
            otherFields?.removeAllViews()
            initializeScreen()
        }
        this.pb_classesIndicator?.visibility = View.VISIBLE

        initializeScreen()
    }

    /**
     * In edit mode the submit item takes the edit title.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if(isEdit!!) {
            val menuItem = menu.findItem(R.id.submit)
            menuItem.setTitle(R.string.editActivity)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.toolbar_menu_header_add_activity, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.submit -> {
                buildAPIString()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initializeScreen()
    {
        // A missing argument, an empty string and the literal text "null" all count as having no
        // field definitions.
        var rawJSONArray = arguments?.getString("activityFields", "")

        if (rawJSONArray != null && rawJSONArray.isNotEmpty() && rawJSONArray != "null") {
            activityFields = JSONArray(
                rawJSONArray
            )

            // Custom fields from the argument are drawn before the default date, time and note
            // fields.
            ScreenFields(this.activity!!, activityFields, customFields, fieldsArray, { loseFocus() }).also { it.showFields() }
            drawDefaultFields()
        } else {
            if(!isEdit!!) {
                drawDefaultFields()
            } else {
                // In edit mode without definitions, the parent-visible switch stays hidden until
                // getFieldsEdit has loaded the record and set its checked state.
                parentVisible.visibility = View.GONE
                getFieldsEdit()
            }
        }

    }

    /**
     * Fetches the activity named by the "activityId" argument using the user token. On success, on
     * the UI thread, it draws the default fields, fills them from the record's attributes, and
     * builds custom fields from relationships.type.fields with saved values from attributes.other.
     * It also restores parent_visible and stores the child and activity ids that buildAPIString
     * later sends.
     */
    private fun getFieldsEdit()
    {
        UtilsClass().doPromise(this.activity!!, mapOf(Pair("token",globalVariableClass.userToken)), "AddActivityFragment EditMode",
            "https://app.teacher-portal.example/api/teachers/activities/" + arguments?.getString("activityId","")
        ).success { resultResponse ->
            val dataObject = resultResponse as JSONObject
            val attributes = dataObject.optJSONObject("attributes")

            try {
                this.activity?.runOnUiThread {
                    drawDefaultFields()

                    dateField?.setValue(attributes?.optString("date", "")!!, null, attributes.optString("date", ""))
                    timeField?.setValue(attributes?.optString("time", "")!!, null, attributes.optString("time", ""))

                    val notesValue = attributes?.optString("notes", "")!!
                    // An empty note or the literal "null" leaves the note field as drawn;
                    // otherwise HTML markup is turned into plain text before display.
                    if(notesValue.isNotEmpty() && notesValue != "null") {
                        noteField?.value = Html.fromHtml(notesValue).toString()
                    }

                    // set custom fields
                    ScreenFields(this.activity!!, dataObject.optJSONObject("relationships")?.optJSONObject("type")?.optJSONArray("fields"), customFields, fieldsArray, { loseFocus() }, attributes.optJSONObject("other")).also { it.showFields() }

                    parentVisible.visibility = View.VISIBLE
                    srl_swipeRefreshLayout.isRefreshing = false
                    this.pb_classesIndicator?.visibility = View.GONE
                    // A record without "parent_visible" leaves the switch checked.
                    parentVisible.isChecked = attributes.optBoolean("parent_visible", true)

                    // Falls back to 0 when the child has no id; if the relationships or child
                    // object is missing, the safe calls leave studentId null.
                    studentId = dataObject.optJSONObject("relationships")?.optJSONObject("child")?.optInt("id", 0)
                    activityId = dataObject.optInt("id")

                }

            } catch (e: Exception) {
                // Stops the refresh and progress indicators and logs the exception.
                this.activity?.runOnUiThread {
                    srl_swipeRefreshLayout.isRefreshing = false
                    this.pb_classesIndicator?.visibility = View.GONE
                }
                UtilsClass.writeLogs(this.activity, "", "ActivityDetailsFragment", null, false, null, e)
            }

        }.fail { error ->
            this.activity?.runOnUiThread {
                srl_swipeRefreshLayout.isRefreshing = false
                this.pb_classesIndicator?.visibility = View.GONE
                doAsync {
                    UtilsClass.showErrorDialog(error, this@AddActivityFragment.activity as AppCompatActivity)
                }
            }
        }
    }

    private fun buildAPIString()
    {
        this.pb_classesIndicator?.visibility = View.VISIBLE

        val params = ArrayList<Pair<String, Any?>>()
        // The default fields are unwrapped with !!, so drawDefaultFields must have run first.
        params.add(Pair("date", dateField!!.getValue()))
        params.add(Pair("time", timeField!!.getValue()))
        params.add(Pair("notes", noteField!!.value))

        var strChildrenIds = ""
        // Chooses the child ids: a non-zero studentId sends that one id, while 0 joins the
        // "studentIds" argument with commas. For example, [3, 7, 9] becomes "3,7,9".
        if(studentId == null || studentId != 0) {
           strChildrenIds = this.studentId.toString()
        } else {
            var childrenIds = arguments?.getIntegerArrayList("studentIds")
            var loopx = 0
            // The "studentIds" argument is unwrapped with !!, so it must be present whenever
            // studentId is 0.
            while (loopx < childrenIds!!.size)
            {
                strChildrenIds = if(strChildrenIds.isEmpty())
                {
                    childrenIds[loopx].toString()
                } else
                {
                    "$strChildrenIds,${childrenIds[loopx]}"
                }

                loopx++
            }
        }
        params.add(Pair("child_id", strChildrenIds))
        params.add(Pair("parent_visible",if(parentVisible.isChecked) 1 else 0))

        // The "activityTypeId" argument holds the activity type id on both the add and edit paths.
        params.add(Pair("activity_type_id", arguments!!.getString("activityTypeId","")))
        // The Image object itself is added under "image"; its path is also passed separately to
        // doPromise below.
        imageFile?.let {
            Pair("image", it).also { it1 -> params.add(it1) }
        }

        // Only custom fields with values are sent. Multiline text must be non-empty, a
        // multi-select with ids [2, 5] becomes "2,5", and a single-select id of 0 counts as no
        // selection.
        fieldsArray!!.let { pArray ->
            for(x in pArray.indices)
            {
                val field = pArray[x]
                if(field is MultilineTextField) {
                    if(field.value.isNotEmpty())
                        params.add(Pair(field.fieldId, field.value))
                } else if(field is MultiSelectField) {
                    if(field.getSelectedIDs().isNotEmpty()){
                        var strValue = ""
                        var loop = 0
                        while (loop < field.getSelectedIDs().size) {
                            strValue = if(strValue.isEmpty()) {
                                field.getSelectedIDs()[loop].toString()
                            } else {
                                "$strValue,${field.getSelectedIDs()[loop]}"
                            }

                            loop ++
                        }
                        params.add(Pair(field.getFieldId()!!, strValue))
                    }
                } else if(field is SingleSelectField) {
                    if(field.getSelectedID() != 0)
                        params.add(Pair(field.getFieldId()!!, field.getSelectedID()))
                } else if(field is DateTimeField) {
                    if(field.getValue().isNotEmpty()) {
                        params.add(Pair(field.getFieldId()!!, field.getValue()))
                    }
                }
            }
        }

        if(isEdit!!)
        {
            // Edit requests still go out as POST but carry a "_method" field of "PUT", following
            // the form method-override convention.
            params.add(Pair("_method", "PUT"))
        }

        // Posts to the collection URL when adding and to the URL ending in activityId when
        // editing, passing the image path, or an empty string when no image was picked, together
        // with "image" as the file's part name.
        UtilsClass().doPromise(this.activity!!, mapOf(Pair("token",globalVariableClass.userToken)),
            (if(isEdit!!) "EditActivityFragment" else "AddActivityFragment"),
            (if(isEdit!!) "https://app.teacher-portal.example/api/teachers/activities/" + activityId else "https://app.teacher-portal.example/api/teachers/activities"),
            "POST",
            "obj",
            if(imageFile != null) imageFile?.path!! else "",
            "image",
            params
        ).success {

            try {
                activity?.runOnUiThread {
                    loseFocus()
                    this.pb_classesIndicator?.visibility = View.GONE
                    Toast.makeText(
                        activity,
                        getString(if (isEdit!!) R.string.activityEditedSuccessMessage else R.string.activityCreateSuccessMessage),
                        Toast.LENGTH_LONG
                    ).show()

                    // After an edit one back-stack entry is popped; after an add three entries are
                    // popped in total.
                    activity?.findNavController(R.id.fl_mainFragmentView)?.popBackStack()

                    if(!isEdit!!) {
                        activity?.findNavController(R.id.fl_mainFragmentView)?.popBackStack()
                        activity?.findNavController(R.id.fl_mainFragmentView)?.popBackStack()
                    }
                }
            } catch (e: Exception) {
                // Resets focus and the progress indicator, then logs the exception under the add
                // or edit label.
                activity?.runOnUiThread {
                    loseFocus()
                    this.pb_classesIndicator?.visibility = View.GONE
                }
                UtilsClass.writeLogs(this.activity, "", if(isEdit!!) "EditActivityFragment" else "AddActivityFragment", null, false, null, e)
            }




        }.fail { error ->
            activity?.runOnUiThread {
                // Resets focus and the progress indicator before the error dialog is shown.
                loseFocus()
                this.pb_classesIndicator?.visibility = View.GONE
                doAsync {
                    UtilsClass.showErrorDialog(error, this@AddActivityFragment.activity as AppCompatActivity)
                }
            }

        }

    }

    /**
     * Clears focus only from multiline fields in fieldsArray, then hides the keyboard using the
     * window token of the activity's focused view.
     */
    internal fun loseFocus()
    {
        fieldsArray!!.let {
            for (x in it.indices) {
                val field = it[x]
                if (field is MultilineTextField) {
                    field.clearFocus()
                }
            }
        }

        // If the activity is null, the cast to InputMethodManager throws, and the exception is
        // caught and printed here.
        try {
            val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(activity?.currentFocus?.windowToken,0)
        }catch (e : Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each call creates new date and time fields, using the formats "YYYY-MM-DD" and "HH:MM", and
     * replaces the stored references. Views from earlier calls must therefore be removed first, as
     * the refresh listener does. The image field is added only when the "activityTypeId" argument
     * equals "14".
     */
    internal fun drawDefaultFields()
    {
        dateField = DateTimeField(this.activity,null, getString(R.string.date), "date", "", "YYYY-MM-DD", "YYYY-MM-DD", "", {}, true, "")
        timeField = DateTimeField(this.activity, null, getString(R.string.time), "time", "", "HH:MM", "HH:MM", "", {}, true, "")

        fixedFields.addView(dateField?.getField())
        fixedFields.addView(timeField?.getField())

        if(arguments?.getString("activityTypeId","") == "14")
        {
            imageField = ImageField(this.activity!!, getString(R.string.image), userInfoModel = null, fragment = this)
            otherFields.addView(imageField?.getField())
        }

        noteField = MultilineTextField(this.activity!!,null,getString(R.string.note), false, "")
        otherFields.addView(noteField?.field)

        // The screen counts as loaded once the defaults are drawn, so the spinner is hidden and
        // the refresh is stopped here.
        this.pb_classesIndicator?.visibility = View.GONE
        this.srl_swipeRefreshLayout.isRefreshing = false
    }


}
