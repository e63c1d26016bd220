/*
 * Wraps an inflated date field whose label, value, right icon and container all open a date
 * picker. The picker's result goes through setValue, which shows the formatted text, stores the
 * Date and moves a shared Calendar so the next picker opens on that day. Clearing empties text and
 * date but leaves the Calendar on its last day. clearValues drops the view and context, so nothing
 * else may be called after it.
 */
package Utils

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.valnovia.a360daycareteacherapp.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateTimeField {
    private var dateSelectFieldView: View? = null
    private var context: Context? = null
    private var labelText: String? = null
    private var selectedDate: Date? = null
    /**
     * Starts at the construction instant and is changed in place by each pick, so that time of day
     * carries into every picked Date.
     */
    private var now: Calendar? = null
    private var isClearEnabled = true

    constructor(context: Context?, labelText: String?, endIcon: Int = R.drawable.date_icon_header_filter) {
        this.context = context
        this.labelText = labelText
        // Inflated with no parent, so the caller must add field to a layout for it to appear.
        dateSelectFieldView = LayoutInflater.from(context).inflate(R.layout.datetime_select_field, null)
        now = Calendar.getInstance()
        setFloatingLabel(this.labelText!!)
        setRightIcon(endIcon)
        // Does the same steps as resetField: empties the text and date, hides the value row and
        // restores the larger label size.
        dateSelectFieldView!!.findViewById<View>(R.id.iv_clear).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val dateValueLabel = dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateValueLabel)
                dateValueLabel.text = ""
                selectedDate = null
                val valueContainer = dateSelectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_valueContainer)
                valueContainer.visibility = View.GONE
                if (isClearEnabled) {
                    val clearBtn = dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_clear)
                    clearBtn.visibility = View.GONE
                }
                val dateLabel = dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateLabel)
                dateLabel.textSize = 16f
            }
        })
        dateSelectFieldView!!.findViewById<View>(R.id.tv_dateLabel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onClickListener()
            }
        })
        dateSelectFieldView!!.findViewById<View>(R.id.iv_rightImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onClickListener()
            }
        })
        dateSelectFieldView!!.findViewById<View>(R.id.tv_dateValueLabel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onClickListener()
            }
        })
        dateSelectFieldView!!.findViewById<View>(R.id.cl_dateSelectFieldView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onClickListener()
            }
        })
    }

    /**
     * After this, any member reaching the view, calendar or context through !! throws a
     * NullPointerException.
     */
    fun clearValues() {
        dateSelectFieldView = null
        selectedDate = null
        now = null
        context = null
        labelText = null
    }

    val field: View
        get() = dateSelectFieldView!!

    fun setFloatingLabel(text: String) {
        val dateLabel = dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateLabel)
        dateLabel.text = text
    }

    fun setRightIcon(resID: Int) {
        val rightIcon = dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage)
        rightIcon.setImageResource(resID)
    }

    /**
     * Returns the shown text, which setValue can set without a Date, so it need not match
     * getSelectedDate.
     */
    fun getValue(): String {
        val dateValueLabel = dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateValueLabel)
        return dateValueLabel.text.toString()
    }

    fun setValue(newValue: String, date: Date? = null) {
        val dateValueLabel = dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateValueLabel)
        dateValueLabel.text = newValue
        this.selectedDate = date
        // Only move the picker's calendar when a date was given
        if (this.selectedDate != null) {
            now!!.time = this.selectedDate!!
        }
        // Shows the value row and shrinks the label from 16 to 13, the floated look that
        // resetField undoes.
        val valueContainer = dateSelectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_valueContainer)
        valueContainer.visibility = View.VISIBLE
        if (isClearEnabled) {
            val clearBtn = dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_clear)
            clearBtn.visibility = View.VISIBLE
        }
        val dateLabel = dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateLabel)
        dateLabel.textSize = 13f
    }

    fun getSelectedDate(): Date? {
        return selectedDate
    }

    fun resetField() {
        val dateValueLabel = dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateValueLabel)
        dateValueLabel.text = ""
        selectedDate = null
        val valueContainer = dateSelectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_valueContainer)
        valueContainer.visibility = View.GONE
        if (isClearEnabled) {
            val clearBtn = dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_clear)
            clearBtn.visibility = View.GONE
        }
        val dateLabel = dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateLabel)
        dateLabel.textSize = 16f
    }

    private fun onClickListener() {
        // Opens on now's year, zero-based month and day of month; the callback's month is
        // zero-based too, matching Calendar.
        val datePicker = DatePickerDialog(context!!,
            { view, year, month, dayOfMonth ->
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // Uses the same default zone as Calendar.getInstance, so the formatted day is the
                // picked day.
                format.timeZone = TimeZone.getDefault()
                // Calls Calendar.set(year, month, date), keeping hour and minute; picking the
                // third month's fifth day gives month 2, day 5, formatted as 03 and 05.
                now!![year, month] = dayOfMonth
                setValue(format.format(now!!.time),now!!.time)
            },
            now!![Calendar.YEAR],
            now!![Calendar.MONTH],
            now!![Calendar.DATE])
        datePicker.show()
    }
}
