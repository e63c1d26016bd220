/*
 * Builds a tappable date/time entry view from an inflated layout and shows the chosen value in it.
 * A tap on any of its parts runs the caller's onClick and then opens a date, time or
 * date-then-time dialog, as chosen by dateTime. Each dialog callback writes into the shared now
 * calendar, formats it and passes the text and Date to setValue. setValue shows the value
 * container and the clear icon and shrinks the label; the clear icon and resetField undo this.
 * After clearValues, every method that goes through dateSelectFieldView!! throws.
 */
package Fields

import Utils.STRFTime
import Utils.UtilsClass

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.afollestad.date.dayOfMonth
import com.afollestad.date.month
import com.afollestad.date.year
import com.valnovia.a360daycareteacherapp.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * context, rootView and labelText are dereferenced with !! during construction or on a later tap,
 * so they must be non-null. An explicit null for required or description throws in init, because
 * both are read with !!.
 */
class DateTimeField(
    private var context: Context?,
    private var rootView: RelativeLayout?,
    private var labelText: String?,
    dateTime: String?,
    private var fieldID: String?,
    dateFormat: String? = "",
    dateTimeFormat: String? = "",
    userLanguage: String? = "",
    private val onClick: () -> Unit = {},
    required: Boolean? = false,
    description: String? = "",
    endIcon: Int = R.drawable.date_icon
) {
    // Picks the dialog: "time" gives a time picker, "datetime" gives a date picker then a time
    // picker, and any other value gives a date-only picker.
    var dateTime: String? = dateTime
        private set
    var dateFormat: String? = dateFormat
        private set
    var dateTimeFormat: String? = dateTimeFormat
        private set
    var userLanguage: String? = userLanguage
        private set
    private var required: Boolean? = required
    private var description: String? = description
    private var dateSelectFieldView: View? = null
    // Stays null until a picker sets a value or setValue gets a Date; the clear icon and
    // resetField set it back to null.
    var selectedDate: Date? = null
        private set
    // Gives each dialog its starting year, month, day, hour and minute, and each dialog callback
    // overwrites it with the picked values.
    private var now : Calendar? = null
    // Set to true in init and not changed elsewhere in this class, so the clear icon is shown and
    // hidden together with the value container.
    private var isClearEnabled = false

    init {
        // Inflated with no parent, so the caller must attach it through getField.
        dateSelectFieldView = LayoutInflater.from(context).inflate(R.layout.date_add_edit_layout, null)
        if(now == null){
            now = Calendar.getInstance()
        }
        isClearEnabled = true
        // setFloatingLabel and setRightIcon both need dateSelectFieldView, so they can only run
        // after the inflate above.
        setFloatingLabel(labelText!!)
        setRightIcon(endIcon)

        // Does the same steps as resetField: blank text, null selectedDate, hidden container and
        // clear icon, and a full-size label.
        dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_clear).setOnClickListener {
            dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateValueLabel).text = ""
            selectedDate = null
            val layout = dateSelectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_valueContainer)

            layout.visibility = View.GONE

            if (isClearEnabled) {
                dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.GONE
            }
            // The label is 16f while the field is empty and 13f while a value shows (see
            // setValue), so it looks like a label that floats above the value.
            dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateLabel).setTextSize(16f)
        }

        // The label, the icon, the value text and the whole container each run onClick first and
        // then open the dialog.
        dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateLabel).setOnClickListener {
            onClick()
            onClickListener()
        }
        dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).setOnClickListener {
            onClick()
            onClickListener()
        }
        dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateValueLabel).setOnClickListener {
            onClick()
            onClickListener()

        }
        dateSelectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_dateSelectFieldView)
            .setOnClickListener {
                onClick()
                onClickListener()
            }
        // An empty description hides the tip icon; otherwise a tap shows the description as a
        // tooltip anchored to the icon inside rootView.
        if (this.description!!.isNotEmpty()) {
            dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).setOnClickListener {
                UtilsClass.showToolTip(this.context!!, this.description!!, it, this.rootView!!)
            }
        } else {
            dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).visibility = View.GONE
        }

    }

    // fieldID, the formats, userLanguage and isClearEnabled are kept, but the view and context
    // become null, so getField, setValue, resetField, setFloatingLabel, setRightIcon and the
    // dialogs throw afterwards.
    fun clearValues(){
        this.dateSelectFieldView = null
        this.selectedDate = null
        this.now = null
         this.context = null
         this.rootView = null
         this.labelText = null
         this.description = null
         this.required = null
         this.dateTime = null
    }

    fun getField(): View {
        return dateSelectFieldView!!
    }

    // With required true, the label "Start" is shown as "Start *".
    fun setFloatingLabel(text: String) {
        if (required!!) {
            dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateLabel).setText("$text *")
        } else {
            dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateLabel).setText(text)

        }
    }

    fun setRightIcon(resID: Int) {
        dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).setImageResource(resID)
    }

    fun getFieldId(): String? {
        return fieldID
    }

    // Returns the formatted text on screen, not selectedDate; after a reset or a clear it is an
    // empty string.
    fun getValue(): String {
        return dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateValueLabel).text.toString()
    }

    // newValue is shown as given, and the value container and clear icon are shown even when
    // newValue is empty.
    fun setValue(newValue: String, date: Date? = null, value: String = "") {
        dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateValueLabel).text = newValue
        selectedDate = date
        if (now == null) {
            now = Calendar.getInstance()
        }
        if (date != null) {
            // Keeping now in step with the chosen value makes every picker reopen at that date and
            // time. A null date leaves now unchanged.
            now?.setTime(date)
        }

        val layout = dateSelectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_valueContainer)
        layout.visibility = View.VISIBLE
        if (isClearEnabled) {
            dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.VISIBLE
        }
        dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateLabel).setTextSize(13f)
    }

    // Leaves now alone, so the next dialog still opens at the last picked date and time.
    fun resetField() {
        dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateValueLabel).text = ""
        selectedDate = null
        val layout = dateSelectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_valueContainer)
        layout.visibility = View.GONE
        if (isClearEnabled) {
            dateSelectFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.GONE
        }
        dateSelectFieldView!!.findViewById<TextView>(R.id.tv_dateLabel).setTextSize(16f)
    }

    // Shows a date, time or date-and-time picker depending on dateTime and the configured formats.
    private fun onClickListener() {

        // The localized date pickers run only when both userLanguage and dateTimeFormat are
        // non-empty; "time" always opens the time picker below. userLanguage must hold a language
        // and a country joined by "_" (for example "en_US" gives Locale("en", "US")), because both
        // split parts are indexed when a value is picked.
        if (dateTime != "time" && userLanguage!!.length > 0 && dateTimeFormat!!.length > 0) {
            // In this branch any dateTime other than "datetime" opens a date-only picker formatted
            // with dateFormat.
            if (dateTime != "datetime") {
                 // Calendar months count from zero, like the picker's month, so choosing the third
                 // month passes 2 and now.set takes it unchanged.
                 val datePickerDialog = DatePickerDialog(
                    this.context!!,
                    DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                        val sdf = STRFTime(dateFormat!!, Locale(userLanguage!!.split("_")[0],userLanguage!!.split("_")[1]))
                        sdf.setTimeZone(TimeZone.getDefault())
                        // Only the date fields change here; hour, minute and second keep whatever
                        // now already held.
                        now!!.set(year, month, dayOfMonth)
                        setValue(sdf.format(now!!.time), now!!.time)
                    },
                     now!!.get(Calendar.YEAR),
                    now!!.get(Calendar.MONTH),
                    now!!.get(Calendar.DAY_OF_MONTH)
                )
                datePickerDialog.show()
            } else {
                // The picked date is held only in this closure until a time is chosen. If the time
                // dialog is cancelled, neither now nor the shown value changes.
                val datePickerDialog = DatePickerDialog(
                    context!!,
                    DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                        val timePicker = TimePickerDialog(context,
                            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                                val sdf = STRFTime(dateTimeFormat!!, Locale(userLanguage!!.split("_")[0],userLanguage!!.split("_")[1]))
                                sdf.setTimeZone(TimeZone.getDefault())
                                now!!.set(year, month, dayOfMonth, hourOfDay, minute)
                                setValue(sdf.format(now!!.time), now!!.time)
                            }, now!!.get(Calendar.HOUR_OF_DAY), now!!.get(Calendar.MINUTE), true)
                        timePicker.show()
                    },
                    now!!.get(Calendar.YEAR),
                    now!!.get(Calendar.MONTH),
                    now!!.get(Calendar.DAY_OF_MONTH)
                )
                datePickerDialog.show()
            }
            return
        }

        // Reached when dateTime is "time", or when userLanguage or dateTimeFormat is empty.
        if (dateTime == "time") {
            val timePicker = TimePickerDialog(context,
                TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->

                    var sdf = SimpleDateFormat("HH:mm:ss.SSSZZ", Locale.getDefault())
                    sdf.setTimeZone(TimeZone.getDefault())

                    sdf = SimpleDateFormat("h:mm a", Locale.getDefault())
                    sdf.setTimeZone(TimeZone.getDefault())

                    // This local calendar shadows the field. Its year, month and dayOfMonth come
                    // from the date library's Calendar extensions, so a picked time is always
                    // placed on the current day.
                    val now = Calendar.getInstance();

                    // Picking 14:30 sets the field now to today at 14:30; seconds and milliseconds
                    // keep their previous values.
                    this.now!!.set(
                        now.year,
                        now.month,
                        now.dayOfMonth,
                        hourOfDay,
                        minute
                    )
                    setValue(sdf.format(this.now!!.time), this.now!!.time)
                }, now!!.get(Calendar.HOUR_OF_DAY), now!!.get(Calendar.MINUTE), false)
            timePicker.show()
        } else {
            // With no language or no dateTimeFormat set, a date-only pick is shown as
            // "yyyy-MM-dd": a four-digit year, then a two-digit month and day.
            if (dateTime != "datetime") {

                val datePickerDialog = DatePickerDialog(
                    context!!,
                    DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->

                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        sdf.setTimeZone(TimeZone.getDefault())
                        now!!.set(year, month, dayOfMonth)
                        setValue(sdf.format(now!!.time), now!!.time)
                    },
                    now!!.get(Calendar.YEAR),
                    now!!.get(Calendar.MONTH),
                    now!!.get(Calendar.DAY_OF_MONTH)
                )
                datePickerDialog.show()
            } else {
                // The chained date and time dialogs here use a 24-hour picker, but the text is
                // written in the device locale as day/short month name/two-digit year followed by
                // a 12-hour time.
                val datePickerDialog = DatePickerDialog(
                    context!!,
                    DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                        val timePicker = TimePickerDialog(context,
                            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                                var sdf = SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss.SSSZZ",
                                    Locale.getDefault()
                                )
                                sdf.setTimeZone(TimeZone.getDefault())
                                sdf = SimpleDateFormat("dd/MMM/yy h:mm a", Locale.getDefault())
                                sdf.setTimeZone(TimeZone.getDefault())
                                // Year, month, day, hour and minute are all replaced at once, so
                                // the stored Date matches both dialogs; seconds keep their earlier
                                // value.
                                now!!.set(year, month, dayOfMonth, hourOfDay, minute)
                                setValue(sdf.format(now!!.time), now!!.time)
                            }, now!!.get(Calendar.HOUR_OF_DAY), now!!.get(Calendar.MINUTE), true)
                        timePicker.show()
                    },
                    now!!.get(Calendar.YEAR),
                    now!!.get(Calendar.MONTH),
                    now!!.get(Calendar.DAY_OF_MONTH)
                )
                datePickerDialog.show()

            }
        }

    }
}
