/*
 * Builds a tap-to-pick date field from an inflated layout. Tapping the label, icon, value or
 * container opens a DatePickerDialog seeded from the now calendar, and the chosen day comes back
 * through setValue as yyyy-MM-dd text plus selectedDate. setValue switches the field to a shown
 * value with a small 13sp label. resetField and the clear icon switch it back to an empty state
 * with a 16sp label. The view is built only in init, so clearValues has to be the last call.
 */
package Utils

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.valnovia.a360daycareteacherapp.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.datetime_select_field.view.*

class DialogDateField(private var context: Context?, private var labelText: String?, endIcon: Int = R.drawable.date_icon_header_filter) {

    // Inflated with a null parent, so the caller must add the view from getField() to a layout
    // itself.
    private var dateSelectFieldView: View? = null
    // Calendar the picker opens on; it starts at the current time and is moved to every date
    // passed to setValue or picked.
    private var now: Calendar? = null
    // Set true in init and gates showing and hiding the clear icon.
    private var isClearEnabled: Boolean = false
    var selectedDate: Date? = null
        private set
    
    init {
        val mInflater = LayoutInflater.from(context)
        dateSelectFieldView = mInflater.inflate(R.layout.datetime_select_field, null)
        now = Calendar.getInstance()
        isClearEnabled = true
        setFloatingLabel(labelText!!)
        setRightIcon(endIcon)


        // The clear icon empties the field the same way resetField does.
        dateSelectFieldView!!.iv_clear.setOnClickListener(View.OnClickListener {

            dateSelectFieldView!!.tv_dateValueLabel.text = ""
            selectedDate = null

            //Make Value Field invisible and it's title big
            dateSelectFieldView!!.cl_valueContainer.visibility = View.GONE

            if (isClearEnabled) {
                dateSelectFieldView!!.iv_clear.visibility = View.GONE
            }
            dateSelectFieldView!!.tv_dateLabel.textSize = 16f
        })

        // All four views open the same picker, so the whole field acts as one tap target.
        dateSelectFieldView!!.tv_dateLabel.setOnClickListener { onClickListener() }
        dateSelectFieldView!!.iv_rightImage.setOnClickListener { onClickListener() }
        dateSelectFieldView!!.tv_dateValueLabel.setOnClickListener { onClickListener() }
        dateSelectFieldView!!.cl_dateSelectFieldView.setOnClickListener { onClickListener() }
    }

    // Releases the view and context; after this every method that dereferences them with !!
    // throws.
    fun clearValues() {
        dateSelectFieldView = null
        selectedDate = null
        now = null
        context = null
        labelText = null
    }

    fun getField(): View {
        return dateSelectFieldView!!
    }

    fun setFloatingLabel(text:String){
        dateSelectFieldView!!.tv_dateLabel.text = text
    }

    fun setRightIcon(resID:Int){
        dateSelectFieldView!!.iv_rightImage.setImageResource(resID)
    }

    // Returns the displayed text, which is empty when nothing is chosen, rather than selectedDate.
    fun getValue(): String {
        return dateSelectFieldView!!.tv_dateValueLabel.text.toString()
    }

    // date must be non-null: now is moved to it so the picker reopens on this date, and a
    // null throws.
    fun setValue(newValue: String, date: Date? = null, value: String = "") {
        dateSelectFieldView!!.tv_dateValueLabel.text = newValue
        selectedDate = date
        now!!.time = selectedDate!!
        //Make value Field visible and make it's title small
        dateSelectFieldView!!.cl_valueContainer.visibility = View.VISIBLE

        if (isClearEnabled) {
            dateSelectFieldView!!.iv_clear.visibility = View.VISIBLE
        }
        // The 13sp label pairs with the visible value; resetField and the clear icon restore 16sp.
        dateSelectFieldView!!.tv_dateLabel.textSize = 13f
    }

    fun resetField() {
        dateSelectFieldView!!.tv_dateValueLabel.text = ""
        selectedDate = null
        //Make Value Field invisible and it's title big
        dateSelectFieldView!!.cl_valueContainer.visibility = View.GONE

        if (isClearEnabled) {
            dateSelectFieldView!!.iv_clear.visibility = View.GONE
        }
        dateSelectFieldView!!.tv_dateLabel.textSize = 16f
    }

    private fun onClickListener() {
        val listener: DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            format.timeZone = TimeZone.getDefault()
          // The picker's month is zero-based like Calendar's, so it passes straight through: March
          // arrives as 2 and the pattern prints it as 03. The time of day already in now is kept.
          now!!.set(year,month,dayOfMonth)
            setValue(format.format(now!!.time), now!!.time)
        }
        // Seeds the dialog from now, so it reopens on the last chosen or set date.
        val year: Int = now!!.get(Calendar.YEAR)
        val month: Int = now!!.get(Calendar.MONTH)
        val day : Int = now!!.get(Calendar.DAY_OF_MONTH)
        DatePickerDialog(context!!, listener, year, month, day).show()
    }
}
