// Stand-in for the EventsCalendar library (com.events.calendar): only the members this app calls.
package com.events.calendar.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.min

/**
 * Month calendar: a title with arrows to the previous and next month, the weekday names and a
 * grid of the month's days. Days with an event carry a red dot; the selected day is circled.
 * A tap on a day selects it and reports it to the [Callback], a long press reports it too, and
 * moving to another month reports that month's first day. Configure with the setters, then call
 * [build]; build keeps the month on screen and the selection but clears the events, which are
 * added again with [addEvent].
 */
class EventsCalendar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface Callback {
        fun onDaySelected(selectedDate: Calendar?)

        fun onMonthChanged(monthStartDate: Calendar?)

        fun onDayLongPressed(selectedDate: Calendar?)
    }

    /** Selection mode for [setSelectionMode]: one day at a time. */
    val SINGLE_SELECTION: Int
        get() = MODE_SINGLE

    private var selectionMode = MODE_SINGLE
    private var minMonth: Calendar? = null
    private var maxMonth: Calendar? = null
    private var weekStartDay = Calendar.SUNDAY
    private var highlightWeekend = false
    private var callback: Callback? = null

    private var shownMonth: Calendar = monthStart(Calendar.getInstance())
    private var selectedDay: Int? = null
    private val eventDays = HashSet<Int>()

    private val accentColor = accentColor(context)
    private val titleView: TextView
    private val previousView: TextView
    private val nextView: TextView
    private val weekdayViews = ArrayList<TextView>()
    private val dayViews = ArrayList<DayView>()

    init {
        orientation = VERTICAL

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        previousView = arrowView("\u2039") { previousMonth() }
        nextView = arrowView("\u203A") { nextMonth() }
        titleView = TextView(context).apply {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTypeface(typeface, Typeface.BOLD)
        }
        header.addView(previousView, LayoutParams(dp(48), dp(48)))
        header.addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(nextView, LayoutParams(dp(48), dp(48)))
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val weekdays = LinearLayout(context)
        repeat(DAYS_IN_WEEK) {
            val label = TextView(context).apply {
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
            weekdayViews.add(label)
            weekdays.addView(label, LayoutParams(0, dp(32), 1f))
        }
        addView(weekdays, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        repeat(WEEK_ROWS) {
            val row = LinearLayout(context)
            repeat(DAYS_IN_WEEK) {
                val day = DayView(context)
                day.setOnClickListener { selectDay(day) }
                day.setOnLongClickListener {
                    val date = day.date ?: return@setOnLongClickListener false
                    callback?.onDayLongPressed(dateOf(date))
                    true
                }
                dayViews.add(day)
                row.addView(day, LayoutParams(0, dp(44), 1f))
            }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        render()
    }

    /**
     * The mode is stored but never read, so every tap selects a single day. The library's calendar
     * also offers range and multiple selection.
     */
    fun setSelectionMode(mode: Int): EventsCalendar = apply { selectionMode = mode }

    fun setMonthRange(minMonth: Calendar, maxMonth: Calendar): EventsCalendar = apply {
        this.minMonth = monthStart(minMonth)
        this.maxMonth = monthStart(maxMonth)
    }

    /** [day] is a Calendar.SUNDAY..SATURDAY value; [highlightWeekend] tints Saturdays and Sundays. */
    fun setWeekStartDay(day: Int, highlightWeekend: Boolean): EventsCalendar = apply {
        weekStartDay = day
        this.highlightWeekend = highlightWeekend
    }

    fun setCallback(callback: Callback?): EventsCalendar = apply { this.callback = callback }

    /** Applies the settings: clears the events and keeps the shown month inside the range. */
    fun build() {
        eventDays.clear()
        minMonth?.let { if (shownMonth.before(it)) shownMonth = it.clone() as Calendar }
        maxMonth?.let { if (shownMonth.after(it)) shownMonth = it.clone() as Calendar }
        render()
    }

    /** Marks the day of [date] as having an event. */
    fun addEvent(date: Calendar) {
        eventDays.add(keyOf(date))
        render()
    }

    fun nextMonth() = moveMonth(1)

    fun previousMonth() = moveMonth(-1)

    private fun moveMonth(delta: Int) {
        val target = (shownMonth.clone() as Calendar).apply { add(Calendar.MONTH, delta) }
        if (!inRange(target)) return
        shownMonth = target
        render()
        callback?.onMonthChanged(shownMonth.clone() as Calendar)
    }

    private fun selectDay(day: DayView) {
        val date = day.date ?: return
        selectedDay = date
        render()
        callback?.onDaySelected(dateOf(date))
    }

    private fun inRange(month: Calendar): Boolean {
        val first = minMonth
        val last = maxMonth
        return (first == null || !month.before(first)) && (last == null || !month.after(last))
    }

    private fun render() {
        val locale = Locale.getDefault()
        titleView.text = SimpleDateFormat("MMMM yyyy", locale).format(shownMonth.time)
        val names = DateFormatSymbols(locale).shortWeekdays
        for (column in 0 until DAYS_IN_WEEK) {
            val weekday = weekdayOf(column)
            weekdayViews[column].text = names[weekday]
            weekdayViews[column].setTextColor(if (isTinted(weekday)) accentColor else Color.GRAY)
        }
        previousView.isEnabled = inRange((shownMonth.clone() as Calendar).apply { add(Calendar.MONTH, -1) })
        nextView.isEnabled = inRange((shownMonth.clone() as Calendar).apply { add(Calendar.MONTH, 1) })
        previousView.alpha = if (previousView.isEnabled) 1f else 0.3f
        nextView.alpha = if (nextView.isEnabled) 1f else 0.3f

        val year = shownMonth.get(Calendar.YEAR)
        val month = shownMonth.get(Calendar.MONTH)
        val offset = (shownMonth.get(Calendar.DAY_OF_WEEK) - weekStartDay + DAYS_IN_WEEK) % DAYS_IN_WEEK
        val length = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
        val today = keyOf(Calendar.getInstance())
        for ((index, view) in dayViews.withIndex()) {
            val dayOfMonth = index - offset + 1
            if (dayOfMonth in 1..length) {
                val key = (year * 100 + month) * 100 + dayOfMonth
                view.date = key
                view.text = dayOfMonth.toString()
                view.isClickable = true
                view.hasEvent = key in eventDays
                view.isChosen = key == selectedDay
                view.setTypeface(null, if (key == today) Typeface.BOLD else Typeface.NORMAL)
                val textColor = when {
                    view.isChosen -> Color.WHITE
                    key == today || isTinted(weekdayOf(index % DAYS_IN_WEEK)) -> accentColor
                    else -> Color.BLACK
                }
                view.setTextColor(textColor)
            } else {
                view.date = null
                view.text = ""
                view.isClickable = false
                view.hasEvent = false
                view.isChosen = false
            }
            view.invalidate()
        }
    }

    private fun weekdayOf(column: Int): Int = (weekStartDay - 1 + column) % DAYS_IN_WEEK + 1

    private fun isTinted(weekday: Int): Boolean =
        highlightWeekend && (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY)

    private fun arrowView(text: String, onClick: () -> Unit): TextView = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        setOnClickListener { onClick() }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** One cell of the grid; [date] is its yyyyMMdd key (month zero-based) or null when empty. */
    private inner class DayView(context: Context) : TextView(context) {
        var date: Int? = null
        var hasEvent = false
        var isChosen = false
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }

        override fun onDraw(canvas: Canvas) {
            val centerX = width / 2f
            val centerY = height / 2f
            if (isChosen) {
                paint.color = accentColor
                canvas.drawCircle(centerX, centerY, min(width, height) * 0.4f, paint)
            }
            super.onDraw(canvas)
            if (hasEvent) {
                paint.color = if (isChosen) Color.WHITE else Color.RED
                canvas.drawCircle(centerX, height * 0.82f, dp(3).toFloat(), paint)
            }
        }
    }

    private companion object {
        const val MODE_SINGLE = 1
        const val DAYS_IN_WEEK = 7
        const val WEEK_ROWS = 6

        fun monthStart(date: Calendar): Calendar = Calendar.getInstance().apply {
            clear()
            set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1)
        }

        fun keyOf(date: Calendar): Int =
            (date.get(Calendar.YEAR) * 100 + date.get(Calendar.MONTH)) * 100 + date.get(Calendar.DAY_OF_MONTH)

        fun dateOf(key: Int): Calendar = Calendar.getInstance().apply {
            clear()
            set(key / 10000, key / 100 % 100, key % 100)
        }

        fun accentColor(context: Context): Int {
            val value = TypedValue()
            if (!context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) return Color.BLUE
            return when {
                value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> value.data
                value.resourceId != 0 -> ContextCompat.getColor(context, value.resourceId)
                else -> Color.BLUE
            }
        }
    }
}
