/*
 * Loads the list of activity types from the remote endpoint using the stored user token, turns
 * each returned JSON object into a model, and shows the models in a grid with pull-to-refresh.
 * onCreateView inflates the layout once and keeps it; onViewCreated then runs setup a single time,
 * wiring the grid, the refresh listener and the user data, and starts the first load. Both request
 * callbacks switch to the UI thread and return early if the view is gone. onDetach drops the
 * cached state so the next attach builds everything again.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.GetAllActivitiesAdapter
import CustomComponent.CustomRecyclerView
import Models.ActivitiesModels
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONArray

class GetAllActivitiesFragment : Fragment() {
    private lateinit var globalVariableClass: GlobalVariableClass
    private var adapter: GetAllActivitiesAdapter? = null
    private var layoutManager: GridLayoutManager? = null
    private var viewFragment: View? = null
    /**
     * Guards the one-time setup in onViewCreated; onDetach sets it back to false.
     */
    private var viewCreated: Boolean? = false

    /**
     * Each call sends a fresh request; it is used for both the first load and every
     * pull-to-refresh.
     */
    private fun getAllActivities() {
        val uc = UtilsClass()
        val promise = uc.doPromise(
            requireActivity(),
            mapOf("token" to globalVariableClass.userToken),
            "GetAllActivitiesFragments",
            "https://app.service.example/api/activity_types",
            responseType = "array"
        )

        promise.success { resp ->
            try {
                val activitiesList = ArrayList<ActivitiesModels>()
                // If the response is not a JSONArray, the cast throws and the catch below clears
                // the loading state instead of showing a list.
                for (i in 0 until (resp as JSONArray).length()) {
                    // A missing id becomes 0, a missing attributes object makes the title and
                    // image null, and classId is null when the fragment has no arguments. Both
                    // activitiesId and activityTypeId come from the same "id" value.
                    activitiesList.add(
                        ActivitiesModels(
                            activitiesId = resp.getJSONObject(i).optInt("id", 0),
                            activitiesType = resp.getJSONObject(i).optJSONObject("attributes")?.optString(
                                "title", ""
                            ),
                            activityImage = resp.getJSONObject(i).optJSONObject("attributes")
                                ?.optString("image", ""),
                            classId = arguments?.getInt("classId", 0),
                            activityFields = resp.getJSONObject(i).optJSONArray("fields"),
                            activityTypeId = resp.getJSONObject(i).optInt("id", 0)
                        )
                    )
                }
                // If the fragment is no longer attached, activity is null and nothing is shown.
                activity?.runOnUiThread {
                    // The view can be destroyed while the request is running; touching it then
                    // would throw.
                    if (view == null) return@runOnUiThread
                    adapter = GetAllActivitiesAdapter(
                        activitiesList,
                        globalVariableClass,
                        activity!!
                    )
                    // The animation is scheduled before the adapter is set, so the new items
                    // animate on the next layout pass.
                    requireView().findViewById<View>(R.id.allActivitiesRecyclerViewLayout)
                        ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.scheduleLayoutAnimation()
                    requireView().findViewById<View>(R.id.allActivitiesRecyclerViewLayout)
                        ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                        ?.layoutManager = layoutManager
                    requireView().findViewById<View>(R.id.allActivitiesRecyclerViewLayout)
                        ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                        ?.adapter =
                        adapter

                    // On success the loading indicator is hidden and the refresh spinner stopped,
                    // the same as on the error paths.
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_allActivitiesIndicator)?.visibility =
                        View.GONE
                    (requireView().findViewById<View>(R.id.allActivitiesRecyclerViewLayout))?.findViewById<SwipeRefreshLayout>(
                        R.id.srl_swipeRefreshLayout
                    )?.isRefreshing = false
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_allActivitiesIndicator)?.visibility =
                        View.GONE
                    (requireView().findViewById<View>(R.id.allActivitiesRecyclerViewLayout))?.findViewById<SwipeRefreshLayout>(
                        R.id.srl_swipeRefreshLayout
                    )?.isRefreshing = false
                }
                // The error is logged after the UI reset has been posted.
                UtilsClass.writeLogs(activity, "", "GetAllActivitiesFragments", null, false, null, e)
            }
        }

        // The failure response is handed on unchanged to the error dialog helper.
        promise.fail { resp ->
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_allActivitiesIndicator)?.visibility =
                    View.GONE
                (requireView().findViewById<View>(R.id.allActivitiesRecyclerViewLayout))?.findViewById<SwipeRefreshLayout>(
                    R.id.srl_swipeRefreshLayout
                )?.isRefreshing = false

                //To Show Error Dialog
                doAsync { UtilsClass.showErrorDialog(resp, activity as AppCompatActivity) }
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The cached view is returned again if the view is recreated without a detach. viewCreated
        // then stays true, so onViewCreated skips setup and the earlier listeners and adapter are
        // kept.
        viewFragment = if (this.viewFragment == null) inflater.inflate(
            R.layout.get_all_activities_fragment_layout,
            container,
            false
        )
        else viewFragment
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The !! cannot fail, because the field starts as false and is only ever given Boolean
        // values.
        if (!this.viewCreated!!) {
            this.viewCreated = true
            // super.onViewCreated is also called only inside this guard.
            super.onViewCreated(view, savedInstanceState)

            setHasOptionsMenu(false)

            //To Initialize Variables
            layoutManager =
                GridLayoutManager(activity, UtilsClass.getColumnNumber(requireActivity(), 100))
            // A pull-to-refresh reloads the whole list through getAllActivities.
            requireView().findViewById<View>(R.id.allActivitiesRecyclerViewLayout)
                .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                .setOnRefreshListener { getAllActivities() }
            // Context.getColor needs API 23 (M) or later, so older devices get a fixed hex color
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireView().findViewById<View>(R.id.allActivitiesRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                    ?.setColorSchemeColors(requireActivity().getColor(R.color.colorPrimary))
            } else {
                requireView().findViewById<View>(R.id.allActivitiesRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                    ?.setColorSchemeColors(Color.parseColor("#5C77C5"))
            }

            // get the Global User Class holding the global user data
            globalVariableClass = activity?.application as GlobalVariableClass

            //To Get All Activities
            getAllActivities()

        }
    }

    /**
     * Clearing these fields makes the next attach inflate the layout again and repeat the full
     * setup.
     */
    override fun onDetach() {
        super.onDetach()

        //To Clear Values
        adapter?.clearValues()
        adapter = null
        layoutManager = null
        viewFragment = null
        viewCreated = false

    }
}
