/*
 * Fills a RecyclerView with one row per task and then a single footer row that shows or hides a
 * loading view. getItemCount reports one slot more than the list size, getItemViewType marks that
 * last slot as type 0, and onCreateViewHolder inflates the layout that matches each type. Binding
 * fills a row's text and icons through UtilsClass callbacks, and tapping a row navigates to the
 * task details screen with the task's fields in a bundle. clearValues nulls the list, activity and
 * flag, so it has to be the last call on the adapter.
 */
package Adapters

import Models.TaskModel

import Utils.UtilsClass

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.valnovia.a360daycareteacherapp.R

import java.util.ArrayList

class TaskAdapter(
    private var taskItems: ArrayList<TaskModel>?,
    private var context: FragmentActivity?,
    isLastPage: Boolean = false
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The footer starts visible unless the caller says the first page is also the last one.
         * The flag is null only after clearValues.
         */
        private var showLoader: Boolean? = !isLastPage

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> {
                    val view = LayoutInflater.from(context).inflate(R.layout.task_list_layout, parent, false)
                    TasksHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(context).inflate(R.layout.load_more_view, parent, false)
                    FooterView(view)
                }
            }
        }

        override fun getItemCount(): Int {
            // The extra slot is the footer. With 10 tasks the count is 11: positions 0 to 9 are
            // tasks and 10 is the footer.
            return taskItems?.size!! + 1
        }

        override fun getItemViewType(position: Int): Int {
            // Only the slot just past the last task gets type 0. onCreateViewHolder treats any
            // type other than 1 as the footer, so these values must stay in step with it.
            return if (position == taskItems?.size!!) {
                0
            } else {
                1
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when(holder) {
                is TasksHolder -> {
                    // The lambda captures the position at bind time, so a click opens whichever
                    // task sat at that index when the row was bound.
                    holder.mainView.setOnClickListener {
                        listener(position)
                    }
                    holder.taskSubject.setOnClickListener {
                        Toast.makeText(context, holder.taskSubject.text.toString(), Toast.LENGTH_SHORT).show()
                    }
                    holder.taskSubject.text = taskItems!![position].taskSubject
                    holder.taskStatus.text = taskItems!![position].taskStatus
                    holder.taskType.text = taskItems!![position].taskType
                    holder.taskPriority.text = taskItems!![position].taskPriority
                    holder.taskDate.text = taskItems!![position].taskDate

                    UtilsClass.getTaskTypeImage(taskItems!![position].taskType) { drawable ->
                        holder.taskTypeImage.setImageResource(drawable)
                    }

                    // The callback supplies a drawable id and a colour string. Color.parseColor
                    // throws IllegalArgumentException if the string is not a colour it recognises.
                    UtilsClass.getTaskPriorityImage(taskItems!![position].taskPriority) { drawable, color ->
                        holder.taskPriorityImage.setImageResource(drawable)
                        holder.taskPriority.setTextColor(Color.parseColor(color))
                    }
                }
                is FooterView-> {
                    // The footer reads the flag only when it is bound, so a later showLoading call
                    // shows up only after the footer is bound again.
                    if (showLoader!!) {
                        holder.footerMainView.visibility = View.VISIBLE
                    } else {
                        holder.footerMainView.visibility = View.GONE
                    }
                }
            }
        }


    fun clearValues(): Unit {
        // clear() empties the same ArrayList object the caller passed in, so the caller's list
        // also ends up empty.
        taskItems?.clear()
        taskItems?.iterator()
        taskItems = null
        context = null
        showLoader = null
    }

    /**
     * The default of false hides the footer. Pass true to show it.
     */
    fun showLoading(status: Boolean = false) {
        showLoader = status
    }

    private fun listener(position: Int) {
        context?.apply {
            findNavController(R.id.fl_mainFragmentView)?.apply {
                // taskId is sent as a string, and the other fields are passed as they are stored
                // in the model.
                navigate(R.id.nav_to_task_details, bundleOf(
                        "taskId" to taskItems!![position].taskId.toString(),
                        "taskSubject" to taskItems!![position].taskSubject,
                        "taskStatus" to taskItems!![position].taskStatus,
                        "taskType" to taskItems!![position].taskType,
                        "taskPriority" to taskItems!![position].taskPriority,
                        "taskDate" to taskItems!![position].taskDate,
                        "taskDescription" to taskItems!![position].taskDescription
                ))
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // The id is the position, so it identifies a slot rather than a particular task.
        return position.toLong()
    }

    /**
     * Looks up the row's views once, so binding only has to set their values. Each id must exist
     * in task_list_layout, or findViewById yields null and the non-null property fails.
     */
    class TasksHolder(view: View): RecyclerView.ViewHolder(view) {
        val mainView: ConstraintLayout = view.findViewById(R.id.tasksListMainLayout)
        val taskSubject: TextView = view.findViewById(R.id.taskSubject)
        var taskStatus: TextView = view.findViewById(R.id.taskStatus)
        val taskType: TextView = view.findViewById(R.id.taskType)
        val taskTypeImage: ImageView = view.findViewById(R.id.taskTypeImage)
        val taskPriority: TextView = view.findViewById(R.id.taskPriority)
        val taskPriorityImage: ImageView = view.findViewById(R.id.taskPriorityImage)
        val taskDate: TextView = view.findViewById(R.id.taskDate)
    }

    class FooterView(view: View): RecyclerView.ViewHolder(view) {
        val footerMainView: ConstraintLayout = view.findViewById(R.id.cl_loadMoreView)
    }
}
