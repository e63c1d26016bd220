/*
 * Shows a month calendar of daycare events: the fragment fetches one month's events from a server,
 * puts a dot on each event date and lists the events of a chosen day as tappable cards that open a
 * details screen. getEvents sends the request with the user token from the application object. Its
 * success handler stores the "data" object in eventsData, builds the calendar on the UI thread and
 * registers the fragment as the calendar's callback. After that, onDaySelected rebuilds the card
 * list from eventsData through setCalendarViews, and onMonthChanged fetches the new month once
 * isFinishLoadingMonthsEvents has been set.
 */
package com.valnovia.a360daycareteacherapp

import Utils.UtilsClass
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.events.calendar.views.EventsCalendar
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import java.util.Calendar
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.json.JSONObject

class EventsFragment : Fragment(), EventsCalendar.Callback {

    /**
     * Inflated once and handed back on later onCreateView calls, so the calendar and the card list
     * survive navigating away and back.
     */
    private var viewFragment: View? = null
    private lateinit var globalVariableClass: GlobalVariableClass
    /**
     * Guards onViewCreated so that setup and the first fetch run once per fragment instance, even
     * though the same view is returned again.
     */
    private var viewCreated: Boolean? = false
    /**
     * Maps "year-month-day" keys to arrays of event objects and is replaced as a whole on each
     * successful fetch, so only the last loaded month's days can be found.
     */
    var eventsData: JSONObject? = JSONObject()
    /**
     * Stays false until the first request answers with success, a parse error or a failure, and
     * onMonthChanged ignores month changes until then.
     */
    var isFinishLoadingMonthsEvents: Boolean? = false

    override fun onDaySelected(selectedDate: Calendar?) {

        // Calendar months are 0-based, so adding one gives the 1–12 month used in eventsData keys;
        // March has MONTH 2 and becomes 3.
        setCalendarViews(
            selectedDate?.get(Calendar.YEAR)!!,
            selectedDate.get(Calendar.MONTH) + 1,
            selectedDate.get(Calendar.DAY_OF_MONTH)
        )

    }

    override fun onMonthChanged(monthStartDate: Calendar?) {

        if (isFinishLoadingMonthsEvents!!) {

            // The 0-based month is passed unchanged because getEvents adds one for the query, so a
            // calendar moved to July (6) requests month=7.
            getEvents(monthStartDate?.get(Calendar.MONTH)!!, monthStartDate.get(Calendar.YEAR))

        }

    }

    override fun onDestroy() {
        super.onDestroy()

        viewFragment = null
        viewCreated = null
        eventsData = null
        isFinishLoadingMonthsEvents = null

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if (viewFragment == null) viewFragment =
            inflater.inflate(R.layout.event_fragment_layout, container, false)


        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (!viewCreated!!) {
            viewCreated = true
            // The super call sits inside the guard, so it runs only on the first onViewCreated for
            // this instance.
            super.onViewCreated(view, savedInstanceState)

            setHasOptionsMenu(true)

            // Must be assigned before getEvents, which reads userToken from it; setCalendarViews
            // later reads dayCareCode from it for image paths.
            globalVariableClass = activity?.application as GlobalVariableClass

            getEvents()

        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.toolbar_menu_header_event, menu)

        super.onCreateOptionsMenu(menu, inflater)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.refreshEvents -> {
                refreshEvents()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    private fun refreshEvents() {

        // Uses getEvents' defaults, so it reloads the current month, not the month the calendar is
        // showing.
        getEvents()

    }

    /**
     * The defaults are today's 0-based month and year. The response handlers switch to the UI
     * thread with runOnUiThread before they touch any view.
     */
    private fun getEvents(month: Int = Calendar.getInstance().get(Calendar.MONTH), year: Int = Calendar.getInstance().get(Calendar.YEAR)) {

        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_eventsIndicator)?.visibility =
            View.VISIBLE

        val uc = UtilsClass()
        val prefMap = mapOf<String, String>("token" to globalVariableClass.userToken)

        uc.doPromise(
            activity!!,
            prefMap,
            "EventsFragments",
            "https://app.kids-portal.example/api/events?month=${month + 1}&year=$year"
        ).success { json ->

            try {

                // A response with no "data" object leaves eventsData null, so keys is null and the
                // else branch below runs.
                eventsData = (json as JSONObject).optJSONObject("data")

                val keys = eventsData?.keys()

                activity?.runOnUiThread {

                    // Set before the view check, so month changes load again once this load has
                    // answered, even when the screen was left meanwhile.
                    isFinishLoadingMonthsEvents = true
                    // The view may be gone by the time the answer arrives; requireView would throw
                    // then, so all view work stops here.
                    if (view == null) return@runOnUiThread
                    // The calendar accepts dates from ten years before today to twenty years after
                    // it. It is rebuilt on every successful load, and each build registers this
                    // fragment as the callback again.
                    val minDate = Calendar.getInstance()
                    minDate.add(Calendar.YEAR, -10)
                    val maxDate = Calendar.getInstance()
                    maxDate.add(Calendar.YEAR, 20)
                    requireView().findViewById<EventsCalendar>(R.id.eventsCalendar)
                        .setSelectionMode(
                            requireView().findViewById<EventsCalendar>(R.id.eventsCalendar)
                                .SINGLE_SELECTION
                        )
                        .setMonthRange(
                            minDate,
                            maxDate
                        )
                        .setWeekStartDay(
                            Calendar.MONDAY,
                            false
                        )
                        .setCallback(this)
                        .build()

                    if (keys != null) {

                        while (keys.hasNext()) {

                            // Keys are dates written as year-month-day
                            val selectedDate = keys.next().split("-")

                            // Passes the 1-based month from the key; setCalendarEventsRedDots
                            // subtracts one for Calendar.
                            setCalendarEventsRedDots(
                                selectedDate[0].toInt(),
                                selectedDate[1].toInt(),
                                selectedDate[2].toInt()
                            )

                            // Only the key's day number is compared with today's. When several
                            // keys match, the last one processed is the one shown, because
                            // setCalendarViews clears the list first.
                            if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == selectedDate[2].toInt()) {

                                setCalendarViews(
                                    selectedDate[0].toInt(),
                                    selectedDate[1].toInt(),
                                    selectedDate[2].toInt()
                                )

                            }

                        }

                    } else setCalendarViews(1, 2, 5)

                    // Hidden only after all dots and today's cards have been added.
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_eventsIndicator)?.visibility =
                        View.GONE

                }

            } catch (e: Exception) {

                activity?.runOnUiThread {

                    if (view == null) return@runOnUiThread
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_eventsIndicator)?.visibility =
                        View.GONE
                }

                UtilsClass.writeLogs(activity, "", "EventsFragments", null, false, null, e)
                // Set on the request's callback thread, not inside runOnUiThread, so the flag is
                // raised even when no view remains.
                isFinishLoadingMonthsEvents = true

            }

        }.fail { response ->

            activity?.runOnUiThread {

                if (view == null) return@runOnUiThread
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_eventsIndicator)?.visibility =
                    View.GONE

                // The error dialog is requested from a background block started by doAsync.
                doAsync {
                    UtilsClass.showErrorDialog(response, activity as AppCompatActivity)
                }

            }
            isFinishLoadingMonthsEvents = true
        }

    }

    fun setCalendarViews(year: Int, month: Int, day: Int) {

        // Clears the previous day's cards first, so a day without events ends with an empty list.
        requireView().findViewById<LinearLayout>(R.id.eventsContainer).removeAllViews()

        // Zero-pads to match the keys; month 3 and day 7 become "03" and "07".
        val m: String = if (month < 10) "0$month" else "$month"
        val d: String = if (day < 10) "0$day" else "$day"

        val selectedDateEvents = eventsData?.optJSONArray("$year-$m-$d")
        if (selectedDateEvents != null && selectedDateEvents.length() != 0) {

            for (i in 0 until selectedDateEvents.length()) {

                val eventObject = selectedDateEvents.getJSONObject(i)

                val viewInflatedEvent = LayoutInflater.from(activity)
                    .inflate(R.layout.events_calendar_container_layout, null, false)

                // Shows "date at time"; a missing field prints as an empty string.
                viewInflatedEvent!!.findViewById<TextView>(R.id.eventTime).text =
                    "${eventObject.optString("date", "")} at ${eventObject.optString("time", "")}"

                viewInflatedEvent.findViewById<TextView>(R.id.eventTitle).text =
                    eventObject.optString("title", "")

                // Each card captures its own eventObject. Image, title, content and id are passed
                // as strings, and the id is "0" when it is absent.
                viewInflatedEvent.onClick {

                    activity?.findNavController(R.id.fl_mainFragmentView)?.navigate(
                        R.id.nav_to_event_details_fragment,
                        bundleOf(
                            "eventImage" to eventObject.optString("image", ""),
                            "eventTitle" to eventObject.optString("title", ""),
                            "eventDescription" to eventObject.optString("content", ""),
                            "eventId" to eventObject.optInt("id", 0).toString()
                        )
                    )

                }

                // Loads the image from the server folder for this dayCareCode, scaled to fit the
                // view, with a placeholder while loading and the launcher icon on error.
                Picasso.get()
                    ?.load("https://app.kids-portal.example/uploads/${globalVariableClass.dayCareCode}/large/${eventObject.optString("image", "")}")
                    ?.fit()
                    ?.centerInside()
                    ?.placeholder(R.drawable.loading_remote_images)
                    ?.error(R.mipmap.ic_launcher)
                    ?.into(viewInflatedEvent.findViewById<RoundedImageView>(R.id.eventPhoto))

                requireView().findViewById<LinearLayout>(R.id.eventsContainer)
                    .addView(viewInflatedEvent)

            }

        }

    }

    fun setCalendarEventsRedDots(year: Int, month: Int, day: Int) {

        val c = Calendar.getInstance()
        // Converts the month back to 0-based; the hour and minute stay at the current time of day.
        c.set(year, month - 1, day)

        requireView().findViewById<EventsCalendar>(R.id.eventsCalendar).addEvent(c)

    }

    /**
     * Long presses are accepted but do nothing.
     */
    override fun onDayLongPressed(selectedDate: Calendar?) {

    }
}
