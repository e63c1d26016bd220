/*
 * Shows one child's profile, fetched from the server by the id in the fragment arguments. The
 * inflated view and a one-shot flag are kept across re-creation, so setup and the first fetch run
 * once per attach; onDetach clears both. A fetch sends the user token through
 * UtilsClass.doPromise; on success the UI-thread block fills the photo, name, class, a row of
 * parent avatars and an eleven-row information list, then stops the refresher. Pull-to-refresh
 * empties the parent row and fetches again, and a failure stops the refresher and passes the
 * server response to an error dialog.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.StudentBasicInformationAdapters
import Models.basicInformationModels
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class StudentDetailsFragment : Fragment() {

    /**
     * Assigned from the application object in onViewCreated and read for the user token and day
     * care code, so any use before onViewCreated throws an uninitialized-property error.
     */
    lateinit var globalVariableClass: GlobalVariableClass
    /**
     * Cached root view, reused by onCreateView so returning to this fragment shows the views
     * already filled in; cleared in onDetach.
     */
    private var viewFragment: View? = null
    /**
     * Set to true once setup has run for the current view; onDetach resets it to false. It is
     * never null, so the !! in onViewCreated cannot throw.
     */
    private var viewCreated: Boolean? = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflates only on the first call. Later calls return the same view, so earlier content
        // stays.
        if (viewFragment == null) {
            viewFragment =
                inflater.inflate(R.layout.student_details_fragment, container, false)
        }

        return viewFragment

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With a reused view this whole block is skipped, which stops a second refresh listener
        // being set and a second fetch on every return. Note that super.onViewCreated is also only
        // called inside it.
        if (!viewCreated!!) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)

            setHasOptionsMenu(false)

            // The cast throws if the application is not a GlobalVariableClass.
            globalVariableClass = (activity?.application as GlobalVariableClass)
            // Setting the color of the refresh layout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Context.getColor(int) exists from API 23, so older devices get a fixed color
                // literal instead.
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                    ?.setColorSchemeColors(
                        requireActivity().getColor(R.color.colorPrimary)
                    )
            } else {
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                    ?.setColorSchemeColors(
                        Color.parseColor("#5C77C5")
                    )
            }

            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                .setOnRefreshListener {
                    // getChildParent appends avatars and never removes them, so without this clear
                    // each refresh would add a duplicate set of parents.
                    requireView().findViewById<LinearLayout>(R.id.parentContainer).removeAllViews()
                    getChildDetailsDataFromAPI()
                }

            // First load. After that, only pull-to-refresh fetches again.
            getChildDetailsDataFromAPI()

        }
    }


    /**
     * Resetting both fields makes the next attach inflate a fresh view and run setup and the first
     * fetch again.
     */
    override fun onDetach() {
        super.onDetach()

        viewCreated = false
        viewFragment = null
    }

    /**
     * Requests the child with the "studentId" argument. It becomes 0 when the argument or
     * arguments are missing, and the token goes in the map passed to doPromise. The success and
     * fail callbacks post their view work to the UI thread.
     */
    private fun getChildDetailsDataFromAPI() {
        val uc = UtilsClass()
        uc.doPromise(
            requireActivity(), mapOf("token" to globalVariableClass.userToken),
            "StudentDetailsFragment",
            "https://app.childcare-portal.example/api/teachers/children/${arguments?.getInt("studentId", 0)}"
        )
            .success { studentJson ->
                val attributesItem = (studentJson as JSONObject).optJSONObject("attributes")
                // The try surrounds only the posting of the block. The block itself runs later on
                // the UI thread, after this callback returns.
                try {

                    // Fill the views with the student data on the UI thread
                    activity?.runOnUiThread {
                        // The fragment's view may be gone by the time the response arrives.
                        // requireView() would then throw, so the update is dropped.
                        if (view == null) return@runOnUiThread

                        // Set Image
                        Picasso.get()
                            ?.load("https://app.childcare-portal.example/uploads/${globalVariableClass.dayCareCode}/small/${attributesItem?.optString("image")}")
                            ?.fit()?.centerInside()?.placeholder(R.drawable.loading_remote_images)
                            ?.error(
                                UtilsClass.getChildDefaultImage(
                                    attributesItem?.optString(
                                        "gender"
                                    )
                                )
                            )
                            ?.into(requireView().findViewById<RoundedImageView>(R.id.studentImage))

                        // Set Name
                        requireView().findViewById<TextView>(R.id.studentName)?.text =
                            "${attributesItem?.optString("first_name")} ${
                                attributesItem?.optString(
                                    "last_name"
                                )
                            }"

                        // "relationships" is read from the top-level object, beside "attributes",
                        // not inside it.
                        val relationships = studentJson.optJSONObject("relationships")

                        // Set Class
                        requireView().findViewById<TextView>(R.id.studentClass)?.text =
                            "${getString(R.string.classNumber)}: ${
                                relationships?.optJSONObject("group")?.optJSONObject("attributes")
                                    ?.optString("title")
                            }"

                        // Set the parent data

                        val parentList = (relationships?.optJSONArray("parents") ?: JSONArray()).toString()
                        // The parents array is passed as JSON text and parsed again inside
                        // getChildParent. A missing array is passed as an empty one.
                        getChildParent(parentList)

                        // The safe call skips the whole list if the layout has no such
                        // RecyclerView.
                        requireView().findViewById<RecyclerView>(R.id.studentRecyclerView)
                            ?.apply {

                                layoutManager = LinearLayoutManager(activity)
                                // Fixed order of eleven rows. Missing fields show as empty
                                // strings. The !! on the first row needs "attributes" to be
                                // present; it throws otherwise, and the later rows rely on that by
                                // using attributesItem without a safe call.
                                val studentBasicInfoList = arrayListOf(
                                    basicInformationModels(
                                        R.drawable.gender,
                                        getString(R.string.gender),
                                        attributesItem?.optString("gender", "")!!
                                    ),
                                    basicInformationModels(
                                        R.drawable.baby_boy,
                                        getString(R.string.childAge),
                                        attributesItem.optString("age", "")
                                    ),
                                    basicInformationModels(
                                        R.drawable.birth_date_icon,
                                        getString(R.string.birthDate),
                                        attributesItem.optString("birth_date", "")
                                    ),
                                    basicInformationModels(
                                        R.drawable.nationality,
                                        getString(R.string.nationality),
                                        attributesItem.optString("nationality", "")
                                    ),
                                    basicInformationModels(
                                        R.drawable.nationality_id,
                                        getString(R.string.nationalityId),
                                        attributesItem.optString("national_id", "")
                                    ),
                                    basicInformationModels(
                                        R.drawable.birth,
                                        getString(R.string.placeOfBirth),
                                        attributesItem.optString("place_of_birth", "")
                                    ),
                                    basicInformationModels(
                                        R.drawable.languages,
                                        getString(R.string.languages),
                                        studentJson.optJSONObject("attributes")
                                            ?.optString("languages_spoken", "")!!
                                    ),
                                    basicInformationModels(
                                        R.drawable.id_number,
                                        getString(R.string.idNumber),
                                        attributesItem.optString("id_number", "")
                                    ),
                                    basicInformationModels(
                                        R.drawable.join_date,
                                        getString(R.string.joinDate),
                                        attributesItem.optString("start_date", "")
                                    ),
                                    basicInformationModels(
                                        R.drawable.end_date,
                                        getString(R.string.endDate),
                                        attributesItem.optString("end_date", "")
                                    ),
                                    basicInformationModels(
                                        R.drawable.blood,
                                        getString(R.string.blood),
                                        attributesItem.optString("blood_type", "")
                                    )
                                )
                                // A new adapter is created on each fetch, so a refresh replaces
                                // the list rather than adding to it.
                                adapter = StudentBasicInformationAdapters(
                                    studentBasicInfoList,
                                    activity
                                )
                            }

                        // Stop the refresher which is refreshing the recycler view
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                            false

                    }

                } catch (e: Exception) {
                    // Stops the spinner so a failed parse does not leave it spinning, then passes
                    // the exception to UtilsClass.writeLogs.
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        // Stop the refresher which is refreshing the recycler view
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                            false
                    }
                    // Write the exception on the logs
                    UtilsClass.writeLogs(
                        activity, "",
                        "StudentDetailsFragment", null, false, null, e
                    )
                }
            }
            .fail { response ->
                activity?.runOnUiThread {
                    // Same view guard as the success path, since the fragment may have been
                    // detached while the request was running.
                    if (view == null) return@runOnUiThread
                    // Stop the refresher which is refreshing the recycler view
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                        false
                    // Show the error returned by the server
                    doAsync {
                        // The server's failure response and the host activity are handed to the
                        // dialog helper through Anko's doAsync.
                        UtilsClass.showErrorDialog(
                            response,
                            activity as AppCompatActivity
                        )
                    }
                }
            }
    }

    /**
     * Takes the parents array as JSON text. The text must be a JSON array whose items are all
     * objects: bad text or a non-object item throws JSONException. Each item becomes a round
     * avatar added to parentContainer, so this must run on the UI thread while the view exists.
     * Each call adds to whatever avatars are already there.
     */
    internal fun getChildParent(stringData: String) {

        val jsonData = JSONArray(stringData)
        for (i in 0 until jsonData.length()) {

            val item = jsonData.getJSONObject(i)
            // Creating image.
            val parentImage = RoundedImageView(activity)
            // Replaced at the next assignment of layoutParams, so it has no effect. The 60 by 60
            // size that shows comes from Picasso's resize(60, 60), in pixels.
            parentImage.layoutParams = LinearLayout.LayoutParams(
                60, 60
            )
            // Half of the 60-pixel image, so the avatar is drawn as a circle.
            parentImage.cornerRadius = 30f
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Left margin of 16 pixels. With a horizontal container this spaces the avatars apart.
            params.setMargins(16, 0, 0, 0)
            parentImage.layoutParams = params
            // May be null. The optString calls below then give null instead of the "" default, and
            // the image URL gets the text "null" in its path.
            val itemObject = item.optJSONObject("attributes")

            Picasso.get()
                .load("https://app.childcare-portal.example/uploads/${globalVariableClass.dayCareCode}/small/${itemObject?.optString("image")}")
                ?.centerInside()?.resize(60, 60)
                ?.placeholder(R.drawable.loading_remote_images)
                ?.error(R.drawable.no_parent_image)
                ?.into(parentImage)

            // Adding on click listener for see the parent details.

            parentImage.setOnClickListener {

                // Each listener keeps its own item and itemObject, so a tap opens the parent it
                // belongs to. The parent's fields go in the bundle: id 0 if missing, otherwise
                // strings that are empty when a field is missing, or null when the parent has no
                // attributes object.
                activity?.run {
                    // The controller is looked up on the activity by the id of its fragment host
                    // view.
                    val navController = findNavController(R.id.fl_mainFragmentView)
                    navController?.navigate(
                        R.id.nav_to_parent_details_fragment,
                        bundleOf(
                            "parentId" to item.optInt("id", 0),
                            "parentImage" to itemObject?.optString("image", ""),
                            "parentName" to itemObject?.optString("name", ""),
                            "parentGender" to itemObject?.optString("gender", ""),
                            "parentBirthDate" to itemObject?.optString("birth_date", ""),
                            "parentNationality" to itemObject?.optString("nationality", ""),
                            "parentNationalityId" to itemObject?.optString("national_id", ""),
                            "parentPlaceOfBirth" to itemObject?.optString("place_of_birth", ""),
                            "parentMobileNumber" to itemObject?.optString("mobile", ""),
                            "parentPhoneNumber" to itemObject?.optString("phone", ""),
                            "parentJobTitle" to itemObject?.optString("job_title", ""),
                            "parentEmployerName" to itemObject?.optString("employer_name", ""),
                            "parentBloodType" to itemObject?.optString("blood_type", ""),
                            "relation" to itemObject?.optString("relation", "")
                        )
                    )
                }
            }
            // Adding the images to the linear layout
            requireView().findViewById<LinearLayout>(R.id.parentContainer).addView(parentImage)
        }

    }


}
