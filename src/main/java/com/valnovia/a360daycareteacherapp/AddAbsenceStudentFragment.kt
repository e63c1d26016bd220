/*
 * Lets a teacher mark students of one class as absent for a chosen date. getAllMyAbsenceStudent
 * requests the students for the classId argument and the date shown in selectedDate. It fills
 * dataForGrid and builds a fresh AddAbsenceAdapter over it. Picking a new date or swiping to
 * refresh runs the same request again. The apply menu item copies the ids of checked rows into
 * studentIds, and a dialog then takes a comment before applyAddAbsence posts the ids, date and
 * comment. globalVariableClass supplies the token header for both requests, and onDetach drops the
 * adapter, layout manager and lists.
 */
package com.valnovia.a360daycareteacherapp

import Adapters.AddAbsenceAdapter
import CustomComponent.CustomRecyclerView
import Models.StudentsModel
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.datetime.datePicker
import com.google.android.material.textfield.TextInputLayout
import com.wang.avi.AVLoadingIndicatorView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.jetbrains.anko.doAsync

class AddAbsenceStudentFragment : Fragment() {

    /**
     * Assigned from the application object in onViewCreated before the first load. Both requests
     * read userToken from it, and reading a lateinit before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var globalVariableClass: GlobalVariableClass
    /**
     * Built once per view with the column count from UtilsClass.getColumnNumber, and attached to
     * the recycler view again after every successful load.
     */
    private var layoutManager: GridLayoutManager? = null

    /**
     * Rows of the grid in response order; a grid position indexes this list. Each successful load
     * replaces it with a new list, and the adapter built in that load holds that same list.
     */
    private var dataForGrid: ArrayList<StudentsModel>? = ArrayList()

    private var adapter: AddAbsenceAdapter? = null
    /**
     * Ids gathered by the apply action and joined by applyAddAbsence into the request body.
     */
    private var studentIds: ArrayList<Int>? = ArrayList()

    /**
     * Releases the adapter and both lists when the fragment leaves its activity. clearValues is
     * called before the reference is dropped so the adapter can let go of what it holds.
     */
    override fun onDetach() {
        super.onDetach()

        adapter?.clearValues()
        adapter = null

        layoutManager = null

        dataForGrid?.clear()
        dataForGrid = null

        studentIds?.clear()
        studentIds = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.add_absente_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this onCreateOptionsMenu is not called and the apply item never appears.
        setHasOptionsMenu(true)

        val mainActivity = activity!!

        val colNumber = UtilsClass.getColumnNumber(activity = mainActivity)
        layoutManager = GridLayoutManager(mainActivity, colNumber)

        requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
            .findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).apply {
                // Pull-to-refresh reloads the list for the date currently shown. Every outcome of
                // getAllMyAbsenceStudent turns the spinner off again.
                setOnRefreshListener {
                    getAllMyAbsenceStudent()
                }
            }

        // Context.getColor(int) exists only from API 23 (M), so older devices get a fixed color
        // string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
                .findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(
                    activity!!.getColor(R.color.colorPrimary)
                )
        } else {
            requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
                .findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }


        // Starts on today's date in yyyy-MM-dd form. The load URL and the absence POST both read
        // the date back from this view.
        requireView().findViewById<TextView>(R.id.selectedDate).text =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)

        requireView().findViewById<TextView>(R.id.selectedDate).setOnClickListener {
            openCalendar()
        }

        requireView().findViewById<ImageView>(R.id.editDate).setOnClickListener {
            openCalendar()
        }


        // Must come before the first load below, because getAllMyAbsenceStudent builds its token
        // header from this field.
        globalVariableClass = (activity?.application) as GlobalVariableClass


        getAllMyAbsenceStudent()

    }


    /**
     * Adds the apply action that is handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.toolbar_menu_header_apply, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.apply -> {

                // No list loaded yet counts as nothing selected.
                if (adapter?.isItemsSelected() == true) {


                    // A row's position x is also its index in dataForGrid, so the adapter must keep
                    // dataForGrid's order for the ids to match. Every row the adapter recorded as
                    // checked is collected, whether or not it is on screen, and the ids of an
                    // earlier apply are dropped first.
                    studentIds?.clear()
                    // Bounded by the itemCount of the adapter now attached to the recycler view.
                    // For example, with 5 rows and rows 1 and 3 checked, studentIds becomes the
                    // ids of dataForGrid[1] and dataForGrid[3].
                    for (x in 0 until requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
                        .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter!!.itemCount) {
                        if (adapter!!.isChecked(x)) {
                            if (studentIds != null) {
                                studentIds!!.add(dataForGrid!![x].studentId!!)
                            }
                        }
                    }

                    // The dialog opens only after the ids are collected. Its custom view
                    // add_absence_layout holds the comment field.
                    MaterialDialog(context!!).show {
                        cornerRadius(10f)
                        title(R.string.addAbsenceInformation)
                        positiveButton(text = getString(R.string.submit)) {
                            // Keeps the dialog open until the explicit dismiss below, which runs
                            // after applyAddAbsence has started the request.
                            it.noAutoDismiss()

                            // The date sent is whatever selectedDate shows at submit time.
                            val selectedDate =
                                requireView().findViewById<TextView>(R.id.selectedDate).text.toString()
                            val comment =
                                it.getCustomView().findViewById<TextInputLayout>(R.id.comment)
                            applyAddAbsence(
                                dateValue = selectedDate,
                                commentValue = comment.editText?.text.toString()
                            )

                            dismiss()
                        }
                        customView(R.layout.add_absence_layout)
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.noStudentSelected), Toast.LENGTH_SHORT).show()
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Lets the user pick another date, then reloads the list for it.
     */
    private fun openCalendar() {
        MaterialDialog(activity!!).show {
            datePicker { dialog, datetime ->
                requireView().findViewById<TextView>(R.id.selectedDate).text =
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(datetime.time)

                // Empties the shared list and notifies the adapter built over it, so the old
                // date's rows leave the grid while the refresh spinner shows.
                dataForGrid?.clear()
                adapter?.notifyDataSetChanged()

                requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
                    ?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                    true

                // Runs after the text is updated, because the request reads its date from
                // selectedDate.
                getAllMyAbsenceStudent()
                dialog.dismiss()
            }
        }

    }

    /**
     * Posts one absence request for all ids in studentIds. On success it hides the indicator,
     * shows a message and pops the navigation back stack. On failure it hides the indicator and
     * shows the error dialog.
     */
    internal fun applyAddAbsence(dateValue: String, commentValue: String) {

        val variables = arrayListOf<Pair<String, Any?>>()

        // Comma-separated ids of the checked students
        var ids = ""
        // Joins the ids with commas and no spaces; for example, [4, 9, 12] becomes "4,9,12".
        for (x in 0 until studentIds!!.size) {
            ids = if (ids.isEmpty()) studentIds!![x].toString() else "$ids,${studentIds!![x]}"
        }

        // The body keys are child_id, date and comment.
        variables.add("child_id" to ids)
        variables.add("date" to dateValue)
        variables.add("comment" to commentValue)

        UtilsClass().doPromise(
            activity!!,
            headers = mapOf("token" to globalVariableClass.userToken),
            fileName = "AddAbsenceStudentFragment",
            url = "https://app.kids-portal.example/api/teachers/absences",
            dataArray = variables,
            method = "POST"
        ).success { _ ->
            activity?.runOnUiThread {
                // The response can arrive after the view is destroyed, when requireView would
                // throw, so the callback stops early. The other callbacks below use the same
                // guard.
                if (view == null) return@runOnUiThread
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_absenceStudentIndicator)?.visibility =
                    View.GONE

                Toast.makeText(activity, getString(R.string.absenceSuccessMessage), Toast.LENGTH_LONG).show()
                activity?.let {
                    // Leaves this screen through the main navigation host once the absence is
                    // saved.
                    it.findNavController(R.id.fl_mainFragmentView).popBackStack()
                }
            }
        }.fail {
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_absenceStudentIndicator)?.visibility =
                    View.GONE

                // Passes the failure value of fail to showErrorDialog.
                doAsync {
                    UtilsClass.showErrorDialog(res = it, context = activity!!)
                }
            }
        }
    }

    /**
     * The group id comes from the classId argument, falling back to 0 when it is absent. With
     * classId 3 the query carries group_id=3 and the date text from selectedDate. The response is
     * read as an array, and each element becomes a StudentsModel whose missing fields take the
     * given defaults.
     */
    private fun getAllMyAbsenceStudent(){
        UtilsClass().doPromise(
            activity!!,
            headers = mapOf("token" to globalVariableClass.userToken),
            fileName = "AddAbsenceStudentFragment",
            url = "https://app.kids-portal.example/api/teachers/children/ready?group_id=${arguments?.getInt(
                "classId",
                0
            )!!}&date=${requireView().findViewById<TextView>(R.id.selectedDate).text}",
            responseType = "array"
        ).success {
            try {
                // A new list rather than clearing the old one, so the previous adapter keeps its
                // own list until the new adapter replaces it below.
                dataForGrid = ArrayList()

                val data = it as JSONArray
                for (x in 0 until data.length()) {
                    val studentResponse = data.optJSONObject(x)
                    dataForGrid?.add(
                        StudentsModel(
                            studentId = studentResponse.optInt("id", 0),
                            studentFullName = studentResponse?.optString("name", ""),
                            studentImage = studentResponse?.optString("image", ""),
                            studentGender = studentResponse?.optString("gender", "")
                        )
                    )
                }

                // A fresh adapter is made for each load, and the apply action reads checked rows
                // from whichever adapter this field holds. It is built on the callback thread but
                // attached only inside runOnUiThread.
                adapter = AddAbsenceAdapter(dataForGrid, globalVariableClass, activity!!)

                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    // The layout animation is scheduled before the adapter is set, so the new rows
                    // animate in.
                    requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
                        ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                        ?.scheduleLayoutAnimation()

                    requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
                        ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                        ?.layoutManager = layoutManager

                    requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
                        ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter = adapter

                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_absenceStudentIndicator)?.visibility =
                        View.GONE


                    // Stops the spinner whether the load came from a pull, a date change or the
                    // first load.
                    requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
                        ?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                        false
                }

            } catch (e: Exception) {
                // Any exception while parsing, such as a response that fails the JSONArray cast,
                // still hides the indicator and stops the spinner.
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_absenceStudentIndicator)?.visibility =
                        View.GONE

                    requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
                        ?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                        false
                }
                // Logs the exception after the UI work has been queued.
                UtilsClass.writeLogs(activity, "", "StudentFragment", null, false, null, e)
            }
        }.fail {
            // A failed request also clears both the indicator and the spinner before the error
            // dialog appears.
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_absenceStudentIndicator)?.visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.absenceStudentRecyclerViewLayout)
                    ?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                    false
                doAsync { UtilsClass.showErrorDialog(res = it, context = activity as AppCompatActivity) }
            }
        }
    }


}
