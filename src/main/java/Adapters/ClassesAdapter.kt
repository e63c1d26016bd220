/*
 * Shows a grid of classes, each with its name and an image loaded by Picasso from a path built
 * with the user's daycare code. Tapping a cell opens the class detail screen with the class id,
 * name, image and student count in a bundle. clearValues releases the list and context, so no
 * count or bind may follow it.
 */
package Adapters

import Models.ClassesModel
import Models.UserInfoModel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.valnovia.a360daycareteacherapp.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.classes_grid_adapter.view.*

class ClassesAdapter(
  private var classesItems: ArrayList<ClassesModel>?,
  private val user: UserInfoModel?,
  var context: FragmentActivity?
) : RecyclerView.Adapter<ClassesAdapter.ClassesHolder>() {

  class ClassesHolder(view: View) : RecyclerView.ViewHolder(view) {
    val mainView: ConstraintLayout = view.classesMainView
    val className: TextView = view.className
    val classImage: RoundedImageView = view.classImage
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassesHolder {
    val view = LayoutInflater.from(context).inflate(R.layout.classes_grid_adapter, parent, false)
    return ClassesHolder(view)
  }

  override fun getItemCount(): Int {
    // classesItems must still be set, so this may not run after clearValues.
    return classesItems!!.size
  }

  override fun onBindViewHolder(holder: ClassesHolder, position: Int) {
    holder.className.text = classesItems!![position].className
    // While the image loads the placeholder shows, and if the load fails the launcher icon shows
    // instead.
    Picasso.get().load("https://media.example/uploads/${user?.daycareCode}/small/${classesItems!![position].classImage}").fit()
      .placeholder(R.drawable.loading_remote_images)
      .error(R.mipmap.ic_launcher).into(holder.classImage)

    holder.mainView.setOnClickListener {
      // The item is looked up at click time using the position captured at bind time.
      listener(classesItems!![position])
    }
  }

  private fun listener(item: ClassesModel) {
    try {
      // A missing NavController or an action invalid from the current destination throws; the
      // exception is caught and printed, so the tap just does nothing.
      context
        ?.findNavController(R.id.fl_mainFragmentView)
        ?.navigate(R.id.nav_from_classes_to_child_details, bundleOf("classId" to item.classId, "className" to item.className, "classImage" to item.classImage, "classStudentCount" to item.classStudentCount))
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  fun clearValues() {
    classesItems?.clear()
    classesItems?.iterator()
    classesItems = null
    context = null
  }

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }
}
