/*
 * Shows a grid of students, each cell with the student's name and a small photo that Picasso loads
 * from a path built from the day care code and the student's image name. Tapping a cell opens the
 * student details destination inside the fl_mainFragmentView host and passes the student's id,
 * name, image and gender in a bundle. The adapter holds the list and the context until clearValues
 * drops both. Any count or bind after that throws NullPointerException.
 */
package Adapters

import Models.StudentsModel

import Utils.UtilsClass

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.valnovia.a360daycareteacherapp.GlobalVariableClass
import com.valnovia.a360daycareteacherapp.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

class StudentAdapter(

        private var students: ArrayList<StudentsModel>?,
        private val globalVariableClass: GlobalVariableClass,
        var context: FragmentActivity?
) : RecyclerView.Adapter<StudentAdapter.ChildrenHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildrenHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.students_grid_adapter, parent, false)
        return ChildrenHolder(view)
    }
    class ChildrenHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup is asserted non-null, so a layout that lacks one of these ids fails as soon
         * as the holder is built.
         */
        val mainView = view.findViewById<ConstraintLayout>(R.id.studentsMainView)!!
        val studentName = view.findViewById<TextView>(R.id.studentFullName)!!
        val studentImage = view.findViewById<RoundedImageView>(R.id.studentImage)!!
    }

    override fun getItemCount(): Int {
        return if (students != null) students!!.size else throw NullPointerException()
    }

    override fun onBindViewHolder(holder: ChildrenHolder, position: Int) {
        holder.studentName.text = if (students != null) students!![position].studentFullName else throw NullPointerException()
        // While the photo loads, the placeholder drawable shows. If loading fails, UtilsClass
        // picks a default image from the student's gender.
        Picasso
                .get()
                .load("https://app.kidsportal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + if (students != null) students!![position].studentImage else throw NullPointerException())
                ?.fit()
                ?.placeholder(R.drawable.loading_remote_images)
                ?.error(UtilsClass.getChildDefaultImage(if (students != null) students!![position].studentGender else throw NullPointerException()))
                ?.into(holder.studentImage)
    // The lambda keeps the position from this bind, so a tap sends whatever item sits at that
    // index in the list when the tap happens.
    holder.mainView.setOnClickListener { listener(if (students != null) students!![position] else throw NullPointerException()) }
    }
    private fun listener(item: StudentsModel) {
        // Any navigation failure, such as the host view not being found, is printed and swallowed,
        // so the tap then does nothing.
        try {
            context?.findNavController(R.id.fl_mainFragmentView)?.navigate(
                R.id.nav_classes_details_to_nav_student_details,
                bundleOf(
                    "studentId" to item.studentId,
                    "studentFullName" to item.studentFullName,
                    "studentImage" to item.studentImage,
                    "studentGender" to item.studentGender
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Empties the list object before dropping the reference, so any other code holding that same
     * list also sees it empty.
     */
    fun clearValues()
    {
        students?.clear()
        students?.iterator()
        students =null
        context=null
    }
    override fun getItemId(position: Int): Long {
        // The id is the position, so an item's id changes when items before it are added or
        // removed.
        return position.toLong()
    }
}
