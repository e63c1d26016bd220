/*
 * Shows students in a RecyclerView, each with a name, a photo loaded remotely through Picasso, and
 * a checkbox. Which rows are checked is recorded in checkedArray by position. Tapping the row
 * toggles the box, while tapping the box itself records its state. isChecked and isItemsSelected
 * read only that recorded state. The photo address is built from the day-care code in
 * GlobalVariableClass and the student's image name.
 */
package Adapters

import Models.StudentsModel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.valnovia.a360daycareteacherapp.GlobalVariableClass
import com.valnovia.a360daycareteacherapp.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

class SelectStudentAdapter(
    students: ArrayList<StudentsModel>?,
    private var globalVariableClass: GlobalVariableClass, context: FragmentActivity?,
) : RecyclerView.Adapter<SelectStudentAdapter.ChildrenHolder>() {
    private var students: ArrayList<StudentsModel>? = students
    var context: FragmentActivity? = context
    /**
     * null means the row was never touched, and true or false is the last recorded choice. The
     * entries are added in getItemCount.
     */
    private var checkedArray = ArrayList<Boolean?>()


    class ChildrenHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainView: ConstraintLayout = view.findViewById(R.id.studentsMainView)
        val studentName: TextView = view.findViewById(R.id.studentFullName)
        val studentImage: RoundedImageView = view.findViewById(R.id.studentImage)
        val checkBox: CheckBox = view.findViewById(R.id.checkBox)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildrenHolder {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.add_absence_students_grid_adapter, parent, false)
        return ChildrenHolder(view)

    }

    override fun getItemCount(): Int {
        // Pads the selection state with unset entries, one per student
        for (i in 0 until this.students!!.size)
            checkedArray.add(null)
        return students!!.size
    }

    override fun onBindViewHolder(holder: ChildrenHolder, position: Int) {
        holder.studentName.text = students!![position].studentFullName
        // Loads the small-size image scaled to fit the view, shows a placeholder while loading and
        // falls back to the launcher icon on error.
        Picasso.get().load(
            "https://app.kinderportal.example/uploads/" + globalVariableClass.dayCareCode
                    + "/" + "small" + "/" + students!![position].studentImage
        ).fit()
            .placeholder(R.drawable.loading_remote_images)
            .error(R.mipmap.ic_launcher).into(holder.studentImage)
        // A recycled holder shows this row's recorded state, not the previous row's.
        holder.checkBox.isChecked = checkedArray[position] == true

        holder.mainView.setOnClickListener {
            listener(holder, position)
        }
        holder.checkBox.setOnClickListener {
            // The checkbox has already flipped itself by the time this listener runs, so its
            // current state is the new choice.
            checkedArray[position] =
                holder.checkBox.isChecked
        }

    }


    private fun listener(
        holder: ChildrenHolder,
        position: Int,
    ) {
        // A row tap flips the box by hand and then records it, so both tap targets keep
        // checkedArray in step with the box.
        holder.checkBox.isChecked = !holder.checkBox.isChecked
        checkedArray[position] =
            holder.checkBox.isChecked
    }

    /**
     * Returns true if the student at position is checked.
     */
    fun isChecked(position: Int) = checkedArray[position] == true

    /**
     * Returns on the first entry that is true; entries that are null or false both count as
     * unselected.
     */
    fun isItemsSelected(): Boolean {
        for (i in 0 until checkedArray.size)
            if (checkedArray[i] != null && checkedArray[i] == true)
                return true
        return false
    }

    /**
     * Empties and releases the student list and drops the activity reference; checkedArray is left
     * as it is.
     */
    fun clearValues() {
        students?.clear()
        students?.iterator()
        students = null
        context = null
    }

    /**
     * Ids equal positions, so a row's id changes if its place in the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
