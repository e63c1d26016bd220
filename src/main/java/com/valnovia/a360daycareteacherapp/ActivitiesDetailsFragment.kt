/*
 * Shows one activity record (child name, title, date, image, description and summary) held in six
 * nullable string fields. The fields are filled from the fragment arguments, or from the API when
 * the "isNotification" argument is true or the user swipes to refresh. In that case the JSON
 * response overwrites them on the UI thread. setActivityDetails only renders whatever the fields
 * hold, so it runs after they are set and while the view exists. Both the success and failure
 * paths stop the refresh spinner and hide the loading indicator.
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
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class ActivitiesDetailsFragment: Fragment() {

    /**
     * Display values: empty at first, set from arguments in onViewCreated, overwritten by each API
     * response, and set to null in onDetach.
     */
    private var activityChildName: String? = ""
    private var activityTitleText: String? = ""
    private var activityImageName: String? = ""
    private var activityDescriptionText: String? = ""
    private var activityDateText: String? = ""
    private var activitySummaryText: String? = ""

    /**
     * Supplies userToken for the request and dayCareCode for the image path. It is assigned in
     * onViewCreated before any request or render, because reading a lateinit field earlier throws.
     */
    private lateinit var globalVariableClass: GlobalVariableClass

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activities_details_fragment, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        activityChildName = null
        activityTitleText = null
        activityDescriptionText = null
        activityImageName = null
        activityDateText = null
        activitySummaryText = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(false)

        // The default "" applies only to a missing key. If there are no arguments at all, the safe
        // call makes each field null.
        activityChildName = arguments?.getString("childName", "")
        activityTitleText = arguments?.getString("activityTitle", "")
        activityImageName = arguments?.getString("activityImage", "")
        activityDescriptionText = arguments?.getString("activityDescription", "")
        activityDateText = arguments?.getString("activityDate", "")
        activitySummaryText = arguments?.getString("activitySummary", "")

        globalVariableClass = activity?.application as GlobalVariableClass

        //SET SWIPE REFRESH LAYOUT COLORS
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Context.getColor(int) needs API 23, so older versions fall back to a fixed parsed
            // colour.
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
        }else{
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }

        //REFRESHING ACTIVITY DETAILS FROM API
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).setOnRefreshListener {
            setActivityDetailsFromAPI()

        }

        // The indicator starts hidden and is shown only on the notification path, where nothing
        // can be drawn until the response arrives.
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityDetailsIndicator).hide()

        // The !! throws if the fragment was created without arguments. Notification launches fetch
        // fresh data, while other launches render the passed values straight away.
        if(arguments!!.getBoolean("isNotification", false)){
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityDetailsIndicator).show()
            setActivityDetailsFromAPI()
        }else{
            setActivityDetails()
        }

    }

    private fun setActivityDetailsFromAPI(){
        val uc = UtilsClass()
        // The request path ends with the "activityId" argument, or an empty id if that key is
        // missing. The token goes in the parameter map.
        uc.doPromise(activity!!, mapOf(Pair("token", globalVariableClass.userToken)), "ActivitiesDetailsFragment", "https://app.portal.example/api/teachers/activities/${arguments?.getString("activityId", "")}").success {

            val downloadData: JSONObject = it as JSONObject
            // optJSONObject returns null for a missing key, so every later ?. chain can leave a
            // field null instead of throwing.
            val dataAttributes = downloadData.optJSONObject("attributes")

            val activityRelationShip = downloadData.optJSONObject("relationships")
            val activityChildRelation = activityRelationShip?.optJSONObject("child")

            try {
                // FIELDS AND VIEWS ARE CHANGED ONLY ON THE UI THREAD. IF THE FRAGMENT HAS NO
                // ACTIVITY OR NO VIEW ANY MORE, NOTHING IS UPDATED.
                getActivity()?.runOnUiThread {
                    if (view == null) return@runOnUiThread

                    // The view check stops a late response from touching a fragment whose view has
                    // already been destroyed.
                    activityChildName = activityChildRelation?.optString("name", "")
                    activityTitleText = activityRelationShip?.optJSONObject("type")?.optJSONObject("attributes")?.optString("title", "")
                    activityImageName = dataAttributes?.optString("image", "")
                    activityDescriptionText = dataAttributes?.optString("notes", "")
                    activitySummaryText = dataAttributes?.optString("summary", "")
                    // A string template prints null as "null". For example, date "D" and time "T"
                    // give "D T", but a missing attributes object gives "null null".
                    activityDateText = "${dataAttributes?.optString("date", "")} ${dataAttributes?.optString("time", "")}"

                    // Renders after all six fields are assigned, so the screen never mixes old and
                    // new values.
                    setActivityDetails()

                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityDetailsIndicator).hide()
                }
            } catch (e: Exception) {
                //CLOSE SWIPE REFRESH LAYOUT ON ERROR
                getActivity()?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityDetailsIndicator).hide()
                }
                // The exception is logged after the refresh indicators are closed.
                UtilsClass.writeLogs(getActivity(), "", "ActivityDetailsFragment", null, false, null, e)
            }


        }.fail { err ->
            //CLOSE SWIPE REFRESH LAYOUT ON ERROR
            getActivity()?.runOnUiThread {
                // The same view check as on success. The dialog is then shown through doAsync
                // using the hosting activity.
                if (view == null) return@runOnUiThread
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityDetailsIndicator).hide()
                doAsync {
                    UtilsClass.showErrorDialog(err, getActivity() as AppCompatActivity)
                }
            }
        }
    }

    /**
     * Needs a live view, since requireView throws otherwise. It reads the fields as they are and
     * does no fetching of its own.
     */
    fun setActivityDetails(){
        val remoteImage = Picasso.get()
        // The image path is built from dayCareCode and the image name, and a null name becomes the
        // text "null". The placeholder shows while loading, and no_activities shows if loading
        // fails.
        remoteImage.load("https://app.portal.example/uploads/${globalVariableClass.dayCareCode}/large/${activityImageName}")?.fit()?.placeholder(R.drawable.loading_remote_images)?.error(R.drawable.no_activities)?.into(requireView().findViewById<ImageView>(R.id.activityImage))

        requireView().findViewById<TextView>(R.id.titleChildName)?.text = activityChildName
        requireView().findViewById<TextView>(R.id.activityTitle)?.text = activityTitleText
        requireView().findViewById<TextView>(R.id.activityDate)?.text = activityDateText

        // org.json optString returns the text "null" for a JSON null value, so both checks are
        // needed to hide the view. An empty string still passes and shows blank text.
        if(activityDescriptionText != null && (activityDescriptionText != "null")){
            requireView().findViewById<TextView>(R.id.activityDescription)?.text = Html.fromHtml(activityDescriptionText)
        }else{
            requireView().findViewById<TextView>(R.id.activityDescription)?.visibility = View.GONE
        }

        // Same rule as the description: a null value or the text "null" hides the summary view.
        if(activitySummaryText != null && (activitySummaryText != "null")){
            requireView().findViewById<TextView>(R.id.activitySummary)?.text = Html.fromHtml(activitySummaryText)
        }else{
            requireView().findViewById<TextView>(R.id.activitySummary)?.visibility = View.GONE
        }

    }
}
