/*
 * Shows one event's title, HTML description and image, taking them from the fragment arguments or,
 * when opened from a notification or by swipe-to-refresh, from a server request by event id. The
 * three text fields are the shared state: the request's success callback overwrites them, then
 * hops to the UI thread and calls setEventDetails, which reads them into the views. Both the
 * loading indicator and the refresh spinner are cleared on every outcome of the request.
 */
package com.valnovia.a360daycareteacherapp

import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import org.json.JSONObject
import org.jetbrains.anko.doAsync

class EventsDetailsFragment : Fragment() {
    private lateinit var globalVariableClass: GlobalVariableClass
    private var eventTitleText: String? = ""
    private var eventDescriptionText: String? = ""
    private var eventImageText: String? = ""
    /**
     * Clearing the texts is harmless on reattach because onViewCreated re-reads them from the
     * arguments.
     */
    override fun onDetach() {
        super.onDetach()
        eventTitleText = null
        eventDescriptionText = null
        eventImageText = null
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.event_details_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(false)
        // The user token and dayCareCode read later come from this application object, so it must
        // be set before either the request or setEventDetails runs.
        globalVariableClass = activity?.application as GlobalVariableClass
        eventTitleText= arguments?.getString("eventTitle","")
        eventDescriptionText= arguments?.getString("eventDescription","")
        eventImageText= arguments?.getString("eventImage","")

        // Context.getColor(int) exists only from API 23 (M); older devices get the fixed hex
        // colour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            view.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?. setColorSchemeColors(activity!!.getColor(R.color.colorPrimary));
        }else{
            view.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?. setColorSchemeColors(Color.parseColor("#5C77C5"));
        }
        view.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).setOnRefreshListener {
            getEventDetailsDataFromAPI()
        }
        // The indicator starts hidden and is shown only for the notification path below.
        view.findViewById<AVLoadingIndicatorView>(R.id.pb_eventDetailsIndicator).hide()
        // Opened from a notification: the event is loaded from the server instead of the arguments
        val isFromNotification= arguments?.getBoolean("isNotification",false)
        // When false, the event is shown from the passed arguments with no network call.
        if(isFromNotification!!){
            view.findViewById<AVLoadingIndicatorView>(R.id.pb_eventDetailsIndicator).show()
            getEventDetailsDataFromAPI()
        }else{
            setEventDetails()
        }

    }

    private fun getEventDetailsDataFromAPI(){
        // The user token goes as a request parameter and the event id is appended to the endpoint
        // path.
        UtilsClass().doPromise(this.activity!!,mapOf(
            "token" to globalVariableClass.userToken
        ),"EventsDetialsFragment","https://portal.nursery-service.example/api/events/"+ arguments?.getString("eventId",""))
            .success { data ->
                try {
                    // The fields are overwritten before the UI update so setEventDetails renders
                    // the fresh values rather than the argument ones.
                    val attributes=(data as JSONObject).optJSONObject("attributes")
                    eventTitleText =   attributes?.optString("title","")
                    eventDescriptionText =  attributes?.optString("content","")
                    eventImageText =  attributes?.optString("image","")

                    activity?.runOnUiThread {
                        setEventDetails()
                        view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_eventDetailsIndicator).hide()
                        view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
                    }
                }catch (e:Exception){
                    // A parse failure only stops the spinners and is logged; whatever was shown
                    // before stays on screen.
                    activity?.runOnUiThread {
                        view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
                        view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_eventDetailsIndicator).hide()
                    }
                    UtilsClass.writeLogs(activity,"","eventsDetailsFragment",null,false,null,e)
                }
            }
            .fail {
                // On request failure both indicators are cleared before the error dialog is
                // raised.
                activity?.runOnUiThread {
                    view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
                    view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_eventDetailsIndicator).hide()
                    doAsync {
                        UtilsClass.showErrorDialog(it, activity as AppCompatActivity)
                    }
                }
            }
    }


    private fun setEventDetails(){
        // The image URL is built from the day care code, the small-size folder and the image name;
        // the placeholder shows while loading and the no_news drawable shows if loading fails.
        Picasso.get()?.load(
            "https://portal.nursery-service.example/uploads/" + globalVariableClass.dayCareCode+"/small/"+eventImageText
        )?.fit()?.placeholder(R.drawable.loading_remote_images)?.error(R.drawable.no_news)?.into(
            view!!.findViewById<ImageView>(R.id.eventImage)
        )
        view!!.findViewById<TextView>(R.id.eventTitle)?.text = eventTitleText
        try {
            // The description is rendered as HTML markup; if that throws, the stack trace is
            // printed and the old description text is kept.
            view!!.findViewById<TextView>(R.id.eventDescription)?.text = Html.fromHtml(eventDescriptionText)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}
