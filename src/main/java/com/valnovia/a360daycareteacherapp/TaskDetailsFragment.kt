/*
 * Shows one task's subject, status, type, priority, due date and optional HTML description, and
 * lets the teacher change its status. The six text fields are filled either from the fragment
 * arguments or, when the fragment is opened from a notification or pulled to refresh, from the
 * task endpoint; setTaskDetails then copies them into the views. Tapping the status row loads the
 * status list, shows it in a dialog and sends the picked status with updateStatuses. Each network
 * callback makes its view changes through runOnUiThread, skips them when the view is gone, and
 * hides the loading indicator and refresh spinner whatever the outcome.
 */
package com.valnovia.a360daycareteacherapp

import Utils.UtilsClass
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.balysv.materialripple.MaterialRippleLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class TaskDetailsFragment : Fragment() {

    /**
     * The six texts read by setTaskDetails. Any of them can be null, because getString on null
     * arguments and the optJSONObject chains in getTasksDetailsDataFromAPI both yield null.
     */
    private var taskSubjectText: String? = ""
    private var taskStatusText: String? = ""
    private var taskTypeText: String? = ""
    private var taskPriorityText: String? = ""
    private var taskDateText: String? = ""
    private var taskDescriptionText: String? = ""

    private lateinit var globalVariableClass: GlobalVariableClass

    /**
     * Clears the six texts when the fragment leaves its activity. onViewCreated reads them again
     * from the arguments.
     */
    override fun onDetach() {
        super.onDetach()
        taskSubjectText = null
        taskStatusText = null
        taskTypeText = null
        taskPriorityText = null
        taskDateText = null
        taskDescriptionText = null
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.task_details_fragment, container, false)
    }

    @SuppressLint("UseCompatLoadingForDrawables", "ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        taskSubjectText = arguments?.getString("taskSubject", "")
        taskStatusText = arguments?.getString("taskStatus", "")
        taskTypeText = arguments?.getString("taskType", "")
        taskPriorityText = arguments?.getString("taskPriority", "")
        taskDateText = arguments?.getString("taskDate", "")
        taskDescriptionText = arguments?.getString("taskDescription", "")

        // Assumes the application object is a GlobalVariableClass. Its userToken and the object
        // itself are passed to every UtilsClass request here.
        globalVariableClass = activity?.application as GlobalVariableClass

        // Context.getColor(int) needs API 23 (M). Older devices get the colour parsed from a
        // literal instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }

        // Pull-to-refresh always fetches from the API, even when the details first came from the
        // arguments.
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).setOnRefreshListener {
            getTasksDetailsDataFromAPI()
        }

        // The indicator is shown before the status request starts. Each outcome in getStatuses
        // hides it again.
        requireView().findViewById<MaterialRippleLayout>(R.id.taskStatusContainer).setOnClickListener {
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator).visibility =
                View.VISIBLE

            getStatuses()
        }

        // Hidden by default. It is shown again below only when a fetch starts.
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator).visibility =
            GONE

        // The arguments bundle must be set, because the !! throws when it is null. A notification
        // fetches by taskId, and any other caller shows the passed-in texts at once.
        if (arguments?.getBoolean("isNotification", false)!!) {
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator).visibility =
                View.VISIBLE

            getTasksDetailsDataFromAPI()

        } else setTaskDetails()
    }

    /**
     * Fetches the task statuses and offers them as a single-choice list. A pick sends the matching
     * status id for this task and, on success, rewrites only the status label.
     */
    private fun getStatuses() {
        val utilsClass = UtilsClass()
        utilsClass.getTaskStatuses(
            activity!!,
            globalVariableClass,
            "TaskDetailsFragment"
        )
            .success {

                try {

                    val listStatusesData: MutableList<String> = arrayListOf()
                    val listStatusesId: MutableList<Int> = arrayListOf()

                    // Builds two parallel lists so a dialog position maps to an id. For example,
                    // [{id:3, attributes:{title:"Done"}}] gives titles ["Done"] and ids [3]. A
                    // missing id becomes 0. A missing attributes object makes statusText null, so
                    // the !! throws and the catch below handles it.
                    for (i in 0 until it.length()) {
                        val statusesItem = it.getJSONObject(i)
                        val statusText = statusesItem.optJSONObject("attributes")?.optString("title", "")
                        listStatusesData.add(statusText!!)
                        listStatusesId.add(statusesItem.optInt("id", 0))

                    }

                    // Views are touched only through runOnUiThread. If the fragment has lost its
                    // activity, activity?. skips the update, and without its view nothing is shown.
                    activity?.runOnUiThread {
                        // The response can arrive after the view is destroyed. In that case
                        // requireView would throw, so the update is skipped.
                        if (view == null) return@runOnUiThread
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                            false
                        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator).visibility =
                            GONE

                        MaterialDialog(activity!!).show {
                            cornerRadius(10f)
                            title(R.string.selectStatus)
                            // The status is applied as soon as an item is tapped
                            listItems(
                                items = listStatusesData.toList(),
                                waitForPositiveButton = false
                            ) { dialog, index, _ ->

                                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator)
                                    ?.visibility = View.VISIBLE

                                // Uses the id at the same index as the tapped title. The taskId
                                // comes from the arguments and falls back to an empty string.
                                val utilsClass = UtilsClass()
                                utilsClass.updateStatuses(
                                    activity!!,
                                    listStatusesId[index],
                                    arguments?.getString("taskId", "")!!,
                                    globalVariableClass,
                                    "TaskDetailsFragment"
                                )
                                    .success {
                                        activity?.runOnUiThread {
                                            if (this@TaskDetailsFragment.view == null) return@runOnUiThread
                                            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                                                false
                                            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator)?.visibility =
                                                GONE


                                            Toast.makeText(
                                                activity,
                                                getString(R.string.statusUpdatedSuccessfully),
                                                Toast.LENGTH_SHORT
                                            ).show()

                                            // Only the label changes here. The taskStatusText
                                            // field keeps the value it had before.
                                            requireView().findViewById<TextView>(R.id.taskStatus).text =
                                                listStatusesData[index]


                                        }
                                    }
                                    .fail {
                                        activity?.runOnUiThread {
                                            if (this@TaskDetailsFragment.view == null) return@runOnUiThread
                                            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                                                false
                                            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator)?.visibility =
                                                GONE
                                            // Hands the failure value and the activity, cast to
                                            // AppCompatActivity, to showErrorDialog inside
                                            // doAsync.
                                            doAsync {
                                                UtilsClass.showErrorDialog(
                                                    it,
                                                    activity as AppCompatActivity
                                                )
                                            }
                                        }
                                    }
                                // Runs right after the update request is started, so the dialog
                                // closes without waiting for the result.
                                dialog.dismiss()
                            }
                        }


                    }

                } catch (e: Exception) {
                    // A parsing failure only resets the indicators and writes a log entry. The
                    // user sees no dialog.
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                            false
                        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator).visibility =
                            GONE
                    }
                    // Logs the caught exception with this fragment's tag and no extra data.
                    UtilsClass.writeLogs(
                        activity,
                        "",
                        "TaskDetailsFragment",
                        null,
                        false,
                        null,
                        e
                    )
                }
            }
            .fail {
                // A failed status fetch resets the indicators and shows an error dialog built from
                // the failure value.
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                        false
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator).visibility =
                        GONE
                    doAsync {
                        UtilsClass.showErrorDialog(
                            it,
                            activity as AppCompatActivity
                        )
                    }
                }
            }
    }

    /**
     * Internal, so other code in the module can call it. It needs the view to exist, because
     * requireView throws otherwise.
     */
    @SuppressLint("ResourceType")
    internal fun setTaskDetails() {
        requireView().findViewById<TextView>(R.id.taskSubject).text = taskSubjectText
        requireView().findViewById<TextView>(R.id.taskStatus).text = taskStatusText
        requireView().findViewById<TextView>(R.id.taskType).text = taskTypeText
        requireView().findViewById<TextView>(R.id.taskPriority).text = taskPriorityText
        requireView().findViewById<TextView>(R.id.taskDate).text = taskDateText

        // The callback receives the drawable resource id chosen for the task type.
        UtilsClass.getTaskTypeImage(taskTypeText) { resId ->
            requireView().findViewById<ImageView>(R.id.taskTypeImage).setImageResource(
                resId
            )
        }

        // The callback gives an image id and a colour string. Color.parseColor throws
        // IllegalArgumentException if that string is not a valid colour.
        UtilsClass.getTaskPriorityImage(taskPriorityText) { imageId, textColor ->
            requireView().findViewById<ImageView>(R.id.taskPriorityImage)
                .setImageResource(imageId)
            requireView().findViewById<TextView>(R.id.taskPriority)
                .setTextColor(Color.parseColor(textColor))
        }


        // Tapping the subject shows its whole text as a toast.
        requireView().findViewById<TextView>(R.id.taskSubject).setOnClickListener {
            Toast.makeText(activity!!, taskSubjectText, Toast.LENGTH_SHORT).show()
        }

        // Shows the description block only for non-empty text that is not the literal "null". That
        // literal is what optString returns for a JSON null value. Html.fromHtml renders any
        // markup in it.
        if (taskDescriptionText != null && taskDescriptionText?.length!! > 0 && taskDescriptionText != "null") {
            requireView().findViewById<TextView>(R.id.taskDetails).text =
                Html.fromHtml(taskDescriptionText)
            requireView().findViewById<View>(R.id.taskDetailsView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.detailsHeader).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.taskDetails).visibility = View.VISIBLE
        } else {
            // Hides the divider, the header and the text together, so no empty section is left
            // behind.
            requireView().findViewById<View>(R.id.taskDetailsView).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.detailsHeader).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.taskDetails).visibility = View.GONE
        }

    }

    /**
     * Fetches one task by the taskId argument and passes the user token in the map. If arguments
     * is null, the interpolation puts "null" into the path. If the key is missing, the path ends
     * in "/tasks/".
     */
    @SuppressLint("ResourceType")
    private fun getTasksDetailsDataFromAPI() {
        val utilsClass = UtilsClass()
        utilsClass.doPromise(
            activity!!,
            mapOf(Pair("token", globalVariableClass.userToken)),
            "TaskDetailsFragment",
            "https://tasks-service.example/api/teachers/tasks/${arguments?.getString("taskId", "")}"
        )
            .success {
                try {

                    // A response that is not a JSONObject throws ClassCastException, which the
                    // catch handles. For example, relationships.status.attributes.title "Open"
                    // becomes taskStatusText "Open". A missing object in the chain gives null, and
                    // a missing title gives "".
                    taskSubjectText = (it as JSONObject).optJSONObject("attributes")?.optString("subject", "")
                    taskStatusText = it.optJSONObject("relationships")?.optJSONObject("status")?.optJSONObject("attributes")?.optString("title", "")
                    taskTypeText = it.optJSONObject("relationships")?.optJSONObject("type")?.optJSONObject("attributes")?.optString("title", "")
                    taskPriorityText = it.optJSONObject("relationships")?.optJSONObject("priority")?.optJSONObject("attributes")?.optString("title", "")
                    taskDateText = it.optJSONObject("attributes")?.optString("due_date", "")
                    taskDescriptionText = it.optJSONObject("attributes")?.optString("description", "")

                    // Fields are written before this post, so setTaskDetails reads the new values
                    // on the UI thread.
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread

                        // Repaints every field first, then clears both loading states.
                        setTaskDetails()

                        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator).visibility =
                            GONE
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                            false
                    }

                } catch (e: Exception) {
                    // Malformed data resets the indicators and is only logged.
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                            false
                        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator).visibility =
                            GONE
                    }
                    UtilsClass.writeLogs(
                        activity,
                        "",
                        "TaskDetailsFragment",
                        null,
                        false,
                        null,
                        e
                    )
                }
            }
            .fail {
                // A failed request resets the indicators and shows the error dialog with the
                // failure value.
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                        false
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_tasksDetailsIndicator).visibility =
                        GONE
                    doAsync {
                        UtilsClass.showErrorDialog(
                            it,
                            activity as AppCompatActivity
                        )
                    }
                }
            }
    }
}
