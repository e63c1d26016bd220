/*
 * Builds form widgets on a FragmentActivity from a JSON array of field definitions, with each
 * definition's "type" choosing a text, textarea, number, select, timer or multiselect widget.
 * showFields walks the array and hands each definition to drawFields. drawFields builds the widget
 * on the UI thread, appends it to fieldsArray and adds its view to mainView. When screenValues is
 * given, each builder asks setSelectedValues for the saved entry matching the field's "name" and
 * applies it only if its JSON type fits. Otherwise each builder applies its own defaults. Select,
 * multiselect and timer widgets forward clicks to the onClick callback.
 */
package Utils

import Fields.DateTimeField
import Fields.MultiSelectField
import Fields.MultilineTextField
import Fields.SingleSelectField
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import org.json.JSONArray
import org.json.JSONObject

// This class handle the dynamic fields on the screen
class ScreenFields(
    val activity: FragmentActivity,
    private val fieldsData : JSONArray?,
    val mainView: LinearLayout,
    private val fieldsArray: ArrayList<Any>?,
    val onClick:() -> Unit = {},
    val screenValues: JSONObject? = null
) {

    // Returns at once when fieldsData is null. Definitions are handed over in array order, and
    // runOnUiThread keeps that order, so widgets appear in the same order as the array.
    fun showFields(){

        val dataSize = fieldsData?.length() ?: return
        for (index in 0 until dataSize) {
            val data: JSONObject = fieldsData.optJSONObject(index)
            drawFields(data)
        }
    }

    private fun drawFields(data: JSONObject){

        activity.runOnUiThread {

            try {

                 // A definition without a "type" key draws nothing. A type other than the six
                 // below matches no branch, so no widget is added. For "timer", the definition's
                 // own "fieldType" string is passed on as the initial value used when screenValues
                 // is null.
                 when(data.let {
                     if (it.has("type"))
                         it.optString("type", "")
                     else
                         return@runOnUiThread

                 }){

                     "text" -> getTextFields(activity, data)
                     "textarea" -> getTextFields(activity, data, type = "multiline")
                     "number" -> getTextFields(activity, data, type = "number")
                     "select" -> getSelectField(activity, data, dataArray = data.optJSONArray("options")!!)
                     "timer" -> getDateFields(activity, data, fieldType = data.optString("fieldType", ""), dateFormat = "HH:MM", dateTimeFormat = "HH:MM")
                     "multiselect" -> getMultiSelectFields(data, data.optJSONArray("options")!!)

                 }

            }catch (e: Exception){
                // A missing "options" array, a null fieldsArray or a saved multiselect entry that
                // is not an object throws here. Only that field is left out; the rest still draw.
                e.printStackTrace()
            }
        }
    }

    // idValues lists option ids to preselect; drawFields passes none, so selectedIds stays empty
    // on that path.
    private fun getMultiSelectFields(
        data: JSONObject,
        dataArray: JSONArray,
        idValues:ArrayList<Int> = arrayListOf()
    ) {

        val valuesString = arrayListOf<String>()
        val idArray = arrayListOf<Int>()
        val selectedIds = arrayListOf<String>()
        val selectedIdsInt = arrayListOf<Int>()
        val newArr = arrayListOf<String>()

        // Builds parallel lists: valuesString[x] is the title and idArray[x] the id of option x,
        // with a missing id read as 0. An option without an "attributes" object throws, so
        // drawFields' catch drops the whole field.
        for(x in 0 until dataArray.length()){

            val id = dataArray.getJSONObject(x).optInt("id", 0)
            val value = dataArray.getJSONObject(x).optJSONObject("attributes")?.optString("title","")!!

            valuesString.add(value)
            idArray.add(id)

            if (idValues.isNotEmpty())
                if (idValues.contains(id))
                    selectedIds.add(value)

        }

        val multiSelectObj = MultiSelectField(
            activity,
            null,
            labelText = data.optString("label", ""),
            items = valuesString,
            itemsIDs = idArray,
            fieldID = data.optString("name", ""),
            onClick = {
                onClick()
            },
            required = data.optBoolean("required", false),
            ""
        )

        // screenValues?.let yields Unit, not null, when screenValues is set, so the run branch
        // below runs only when screenValues is null. A saved JSONArray must hold objects with
        // "value" and "id"; for example, [{"value":"Red","id":3}] selects Red with id 3. If no key
        // matches, setValues is never called.
        screenValues?.let {

            setSelectedValues(data) { any ->

                if (any is JSONArray) {

                    for (index in 0 until any.length()) {
                        val each = any.getJSONObject(index)
                        selectedIds.add(each.optString("value"))
                        selectedIdsInt.add(each.optInt("id"))
                    }

                    multiSelectObj.setValues(selectedIds.toTypedArray(), ids = selectedIdsInt)
                }
            }

        } ?: run {

            // Without saved values, preselection needs both idValues and a title found for them.
            // Otherwise the field is set to an empty selection, since newArr and selectedIdsInt
            // are both empty here.
            if (selectedIds.isNotEmpty() && idValues.isNotEmpty())
                multiSelectObj.setValues(selectedIds.toTypedArray(), ids = idValues)
            else
                multiSelectObj.setValues(newArr.toTypedArray(), ids = selectedIdsInt)

        }

        // The widget is added to fieldsArray before its view goes into mainView, keeping both in
        // the same order.
        fieldsArray!!.add(multiSelectObj)
        mainView.addView(multiSelectObj.getField())
    }

    // type goes straight to MultilineTextField as "singleLine", "multiline" or "number" from
    // drawFields. fieldTypes is preset text used only without screenValues, and drawFields never
    // passes it.
    private fun getTextFields(
        activity: FragmentActivity,
        data: JSONObject,
        fieldTypes:String = "",
        type :String = "singleLine"
    ){

        val textFieldObj = MultilineTextField(
            activity,
            null,
            labelText = data.optString("label", ""),
            required = data.optBoolean("required", false),
            fieldId = data.optString("name", ""),
            "",
            type = type
        )

        screenValues?.let {

            // Only a String saved value is applied; a number or object leaves the field empty.
            setSelectedValues(data) { any ->

                if (any is String)
                    textFieldObj.value = any
            }

        } ?: run {

            if (fieldTypes.isNotEmpty())
                textFieldObj.value = fieldTypes

        }

        fieldsArray!!.add(textFieldObj)
        mainView.addView(textFieldObj.field)
    }

    private fun getSelectField(
        activity: FragmentActivity,
        data: JSONObject,
        idValue:Int? = 0,
        dataArray: JSONArray
    ) {

        val valueArray = arrayListOf<String>()
        val idArray = arrayListOf<Int>()
        var value = ""

        // value ends as the title of the last option whose id equals idValue. For example, idValue
        // 5 with option ids [3, 5] picks the second title.
        for (i in 0 until dataArray.length()) {

            val title = dataArray.getJSONObject(i).optJSONObject("attributes")?.optString("title","")!!
            val id = dataArray.getJSONObject(i).optInt("id", 0)

            valueArray.add(title)
            idArray.add(id)

            idValue?.let {
                if (it == id)
                    value = valueArray[i]
            }
        }

        val singleSelectObj = SingleSelectField(
            activity,
            null,
            labelText = data.optString("label", ""),
            items = valueArray,
            itemsIDs = idArray,
            fieldID = data.optString("name", ""),
            onClick = { onClick() },
            required = data.optBoolean("required", false),
            "",
        )

        // A saved value must be a JSONObject with "value" and "id"; a missing id becomes 0.
        screenValues?.let {

            setSelectedValues(data) { any ->

                if (any is JSONObject)
                    singleSelectObj.setValue(any.optString("value", ""), any.optInt("id",0))
            }

        } ?: run {

            idValue?.let {
                // The it != 0 test keeps the default idValue of 0 from preselecting an option
                // whose id is 0 or absent.
                if (value.isNotEmpty() && it != 0) {
                    singleSelectObj.setValue(value, it)
                }
            }
        }

        fieldsArray!!.add(singleSelectObj)
        mainView.addView(singleSelectObj.getField())

    }

    private fun getDateFields(
        activity: FragmentActivity,
        data: JSONObject,
        fieldType:String? = "",
        dateFormat:String = "",
        dateTimeFormat:String = ""
    ){

        // drawFields passes the same format string for both the date format and the date-time
        // format.
        val dateTimeObj = DateTimeField(
            activity,
            null,
            labelText = data.optString("label", ""),
            "time",
            fieldID = data.optString("name", ""),
            dateFormat = dateFormat,
            dateTimeFormat,
            "",
            onClick = { onClick() },
            required = data.optBoolean("required",false),
            ""
        )

        screenValues?.let {
            setSelectedValues(data) { any ->

                // A value that is not a String leaves the field empty; the field is still shown.
                if (any is String)
                    dateTimeObj.setValue(any, value = any)
            }

        } ?: run {

        // Without screenValues, a non-empty fieldType is used as both the shown text and the
        // stored value.
        fieldType?.let {
            if (fieldType.isNotEmpty()) {
                dateTimeObj.setValue(it,value = it)
            }
        }

        }

        fieldsArray!!.add(dateTimeObj)
        mainView.addView(dateTimeObj.getField())

    }

    // Only the entry of the field being drawn (data) is matched, so each field gets its own saved
    // value.
    private fun setSelectedValues(data: JSONObject, onSetResult: (result : Any?) -> Unit){

        // Every position is scanned, and the definition is found by reference (!==). This matches
        // because drawFields receives the very object that fieldsData holds.
        for (position in 0 until fieldsData!!.length()) {

            val screenData = screenValues!!.keys()
            val currentData = fieldsData.getJSONObject(position)
            if (currentData !== data) continue

            while (screenData.hasNext()) {
                val key = screenData.next()
                val name = currentData.optString("name")

                // A key matches when it occurs anywhere inside the field's name, not only as the
                // whole name, and the first matching key in keys() order wins. For name
                // "start_time", a key "time" matches as well as "start_time". The raw value, which
                // may be JSONObject.NULL, goes to onSetResult; if nothing matches, the callback is
                // never called.
                if (name.indexOf(key) != -1) {
                    onSetResult(screenValues[key])
                    break
                }
            }
        }
    }

}
