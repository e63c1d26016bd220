/*
 * Shows a grid of students with checkboxes for picking absences, and keeps each row's checked
 * state in checkedArray by position. getItemCount pads checkedArray with null entries before any
 * bind indexes it. Binding restores the checkbox from the array, and both a row tap and a checkbox
 * tap write the new state back. isChecked and isItemsSelected read the same array, so a caller can
 * learn which positions were picked and whether any were.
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
import kotlinx.android.synthetic.main.add_absence_students_grid_adapter.view.*

class AddAbsenceAdapter(
  private var students: ArrayList<StudentsModel>?,
  private val globalVariableClass: GlobalVariableClass,
  var context: FragmentActivity?
) : RecyclerView.Adapter<AddAbsenceAdapter.ChildrenHolder>() {
  // null means the row was never toggled and is treated as unchecked; true or false is the row's
  // last state.
  private var checkedArray = ArrayList<Boolean?>()

  class ChildrenHolder(view: View) : RecyclerView.ViewHolder(view) {
    val mainView: ConstraintLayout = view.studentsMainView
    val studentName: TextView = view.studentFullName
    val studentImage: RoundedImageView = view.studentImage
    val checkBox: CheckBox = view.checkBox
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildrenHolder {
    val view = LayoutInflater.from(context).inflate(R.layout.add_absence_students_grid_adapter, parent, false)
    return ChildrenHolder(view)
  }

  override fun getItemCount(): Int {
    // Each call appends one null per student, so the array keeps growing and stays at least as
    // long as students; for example, 5 students and two calls give 10 entries, of which only
    // indices 0–4 are used.
    for (i in 0 until students!!.size) {
      checkedArray.add(null)
    }
    return students!!.size
  }

  override fun onBindViewHolder(holder: ChildrenHolder, position: Int) {
    holder.studentName.text = students!![position].studentFullName
    Picasso.get().load("https://media.example/uploads/${globalVariableClass.dayCareCode}/small/${students!![position].studentImage}").fit()
      .placeholder(R.drawable.loading_remote_images)
      .error(R.mipmap.ic_launcher).into(holder.studentImage)
    // A recycled holder shows this row's recorded state, not the previous row's.
    holder.checkBox.isChecked = checkedArray[position] == true

    // A tap anywhere on the row flips the checkbox through listener.
    holder.mainView.setOnClickListener {
      listener(holder, position)
    }
    holder.checkBox.setOnClickListener {
      // The checkbox has already toggled itself when this runs, so isChecked holds the new state.
      checkedArray[position] = holder.checkBox.isChecked
    }
  }

  // Toggles the row's checkbox and records its state
  private fun listener(holder: ChildrenHolder, position: Int) {
    // The widget is flipped first and its value then copied, so the view and the array agree.
    holder.checkBox.isChecked = !holder.checkBox.isChecked
    checkedArray[position] = holder.checkBox.isChecked
  }

  // True if the row at position is checked
  fun isChecked(position: Int) = checkedArray[position] == true

  // Returns at the first true entry and skips null and false ones; an empty array gives false.
  fun isItemsSelected(): Boolean {
    for (i in 0 until checkedArray.size) {
      if (checkedArray[i] != null) {
        if (checkedArray[i]!!) {
          return true
        }
      }
    }
    return false
  }

  fun clearValues() {
    students?.clear()
    students?.iterator()
    students = null
    context = null
  }

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }
}
