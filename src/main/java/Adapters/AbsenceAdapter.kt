/*
 * Shows a list of absent students in a RecyclerView, followed by one extra footer row holding a
 * load-more view. getItemViewType gives the position equal to the list size type 0, which is the
 * footer, and every other position type 1, and onCreateViewHolder picks the layout from that type.
 * Student rows load a photo with Picasso and fall back to a gender-based default image. Tapping a
 * row opens student details, and tapping delete hands the studentId to onDeleteAbsence.
 * showLoading sets the footer flag, and clearValues releases the list and context, so no count or
 * bind may follow it.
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
import kotlinx.android.synthetic.main.absence_adapter_list_layout.view.*
import kotlinx.android.synthetic.main.load_more_view.view.*

class AbsenceAdapter(
  private var absenceStudents: ArrayList<StudentsModel>?,
  private val globalVariableClass: GlobalVariableClass,
  var context: FragmentActivity?,
  isLastPage: Boolean = false,
  private val onDeleteAbsence: (Int)->Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // The footer starts visible unless the adapter is built with isLastPage true; the default
    // false gives showLoader true.
    private var showLoader: Boolean? = !isLastPage

    class ChildrenHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainView: ConstraintLayout = view.absenceStudentsListMainLayout
        val childName: TextView = view.childName
        val childImage: RoundedImageView = view.childPhoto
        val childAbsenceDate: TextView = view.absenceDate
        val deleteButton: TextView = view.delete
    }

    class FooterView(view: View): RecyclerView.ViewHolder(view) {
        val footerMainView: ConstraintLayout = view.cl_loadMoreView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getItemViewType only returns 0 or 1, so 0 always lands in the footer branch.
        return if (viewType == 1) {
            val view =
                LayoutInflater.from(context)
                    .inflate(R.layout.absence_adapter_list_layout, parent, false)
            ChildrenHolder(view)
        } else {
            val view =
                LayoutInflater.from(context)
                    .inflate(R.layout.load_more_view, parent, false)
            FooterView(view)
        }
    }

    override fun getItemCount(): Int {
        // One position is added for the footer; with 3 students the count is 4 and position 3 is
        // the footer.
        return absenceStudents!!.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The extra last position is the load-more footer
        if (position == absenceStudents!!.size) {
            return 0
        }
        return 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChildrenHolder) {
            holder.childName.text = absenceStudents!![position].studentFullName
            // The image path combines the daycare code and the student's image name; the
            // placeholder shows while loading and the gender default shows if the load fails.
            Picasso.get().load("https://media.example/uploads/${globalVariableClass.dayCareCode}/small/${absenceStudents!![position].studentImage}").fit()
                .placeholder(R.drawable.loading_remote_images)
                .error(UtilsClass.getChildDefaultImage(absenceStudents!![position].studentGender)).into(holder.childImage)

            holder.childAbsenceDate.text = absenceStudents!![position].absenceDate

            // The lambda keeps the position from this bind and reads the list at that index when
            // clicked.
            holder.mainView.setOnClickListener {
                listener(absenceStudents!![position])
            }
            holder.deleteButton.setOnClickListener {
                // studentId must be non-null here; the callback receives the id, not the position.
                onDeleteAbsence(absenceStudents!![position].studentId!!)
            }
        }
        else if (holder is FooterView) {
            // The flag is read only at bind time, so a new showLoading value appears when the
            // footer is next bound.
            if (showLoader!!) {
                holder.footerMainView.visibility = View.VISIBLE
            } else {
                holder.footerMainView.visibility = View.GONE
            }
        }
    }

    private fun listener(item: StudentsModel) {
        try {
            // Navigates through the NavController of the fl_mainFragmentView host and passes the
            // row's childId under the key studentId; a missing controller or an action invalid
            // from the current destination throws, and that exception is caught and printed.
            context?.findNavController(R.id.fl_mainFragmentView)
                ?.navigate(R.id.nav_classes_details_to_nav_student_details, bundleOf("studentId" to item.childId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearValues() {
        absenceStudents?.clear()
        absenceStudents?.iterator()
        absenceStudents = null
        context = null
    }

    fun showLoading(status: Boolean = false) {
        showLoader = status
    }

    // Item ids are simply the positions.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
