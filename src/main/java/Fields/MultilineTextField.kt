/*
 * Builds a labelled text input from a layout inflated without a parent, and exposes that view
 * through field so the caller can attach it. The constructor sets the hint, then either wires the
 * tooltip icon or hides it, and applies single-line or decimal-number input when the type matches.
 * It also puts two listeners on the edit text: typing shows a clear icon on the right, and tapping
 * that icon calls resetField, whose empty text makes the watcher remove the icon again. Every
 * member reads the inflated view, so after clearValues sets it to null each of them throws
 * NullPointerException.
 */
package Fields

import CustomComponent.CustomEditText
import Utils.DrawableClickListener
import Utils.UtilsClass
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.google.android.material.textfield.TextInputLayout
import com.valnovia.a360daycareteacherapp.R

class MultilineTextField(context: Context, rootView: RelativeLayout?, labelText: String?, private val required: Boolean = false, val fieldId: String, description : String? = "", val type : String = ""){
    private var textFieldView: View?

    val field: View
        get() = textFieldView!!

    /**
     * Reads straight from the edit text on each access. The setter skips empty strings, so
     * assigning "" leaves the old text in place, and resetField is the way to clear it. Setting
     * "abc" fills the text and, through the watcher, shows the clear icon.
     */
    var value: String
        get() {
            val editText = textFieldView!!.findViewById<CustomEditText>(R.id.eet_textFieldEditText)
            return editText.text.toString()
        }
        set(newValue) {
            if (newValue.length >  0) {
                val textField = textFieldView!!.findViewById<TextInputLayout>(R.id.tfb_textFieldBox)
                textField.findViewById<CustomEditText>(R.id.eet_textFieldEditText).setText(newValue)
            }
        }

    fun clearValues() {
        textFieldView = null
    }

    init {
        textFieldView = LayoutInflater.from(context).inflate(R.layout.multi_line_custom_text_field, null)
        if(labelText != null ) setFloatingLabel(labelText)

        //region Description area
        if (description!!.length > 0)
        {
            // The tooltip shows the description with HTML stripped. rootView is only dereferenced
            // on a tap, so a null rootView fails then rather than at construction.
            textFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).setOnClickListener { view -> UtilsClass.showToolTip(context, UtilsClass.stripHtml(description), view, rootView!!) }
        }
        else
        {
            val tipImage: ImageView = textFieldView!!.findViewById(R.id.iv_tipImage)
            tipImage.visibility = View.GONE
        }
        //endregion

        //region - Single or Numeric Lines
        if (type =="singleLine"){
            val singleLine = textFieldView!!.findViewById<TextInputLayout>(R.id.tfb_textFieldBox)

            if (singleLine != null){
                var single = singleLine.findViewById< CustomEditText>(R.id.eet_textFieldEditText)

                if (single != null) single.setSingleLine(true)

            }

        } else  if (type =="number"){
              var  number = textFieldView!!.findViewById<TextInputLayout>(R.id.tfb_textFieldBox)
            var  numeric = number.findViewById< CustomEditText>(R.id.eet_textFieldEditText)

            // Allows digits with a decimal point, such as 12.5; any other type string keeps the
            // layout's default input.
            numeric.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        }
        //endregion

        //region - Custom delete option
        textFieldView!!.findViewById<TextInputLayout>(R.id.tfb_textFieldBox).findViewById<CustomEditText>(R.id.eet_textFieldEditText).setDrawableClickListener(object : DrawableClickListener{
            override fun onClick(target: DrawableClickListener.DrawablePosition) {
                // Only a tap on the right-hand drawable, where the clear icon sits, empties the
                // field.
                if (target == DrawableClickListener.DrawablePosition.RIGHT) {
                    resetField()
                }
            }
        })

        textFieldView!!.findViewById<TextInputLayout>(R.id.tfb_textFieldBox).findViewById<CustomEditText>(R.id.eet_textFieldEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any non-empty text shows the clear icon; reaching zero length, including after
                // resetField, removes all compound drawables.
                if (s!!.length > 0) {

                    textFieldView!!.findViewById<TextInputLayout>(R.id.tfb_textFieldBox).findViewById<CustomEditText>(R.id.eet_textFieldEditText).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.clear, 0)
                } else {
                    textFieldView!!.findViewById<TextInputLayout>(R.id.tfb_textFieldBox).findViewById<CustomEditText>(R.id.eet_textFieldEditText).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        //endregion
    }

    fun setFloatingLabel(text: String) {
        if (required) {
            // Required fields get a trailing asterisk, so "Name" becomes the hint "Name *".
            textFieldView!!.findViewById<TextInputLayout>(R.id.tfb_textFieldBox).hint = "$text *"
        } else {
            textFieldView!!.findViewById<TextInputLayout>(R.id.tfb_textFieldBox).hint = text
        }
    }

    /**
     * Returns null without clearing when the layout has no attached edit text; loseFocus instead
     * clears the edit text found by its id.
     */
    fun clearFocus(): Unit? = textFieldView!!.findViewById<TextInputLayout>(R.id.tfb_textFieldBox).editText?.clearFocus()

    fun resetField() {
        textFieldView!!.findViewById<CustomEditText>(R.id.eet_textFieldEditText).setText("")
    }

    fun loseFocus() {
        textFieldView!!.findViewById<CustomEditText>(R.id.eet_textFieldEditText).clearFocus()
    }

}
