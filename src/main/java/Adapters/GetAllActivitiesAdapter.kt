/*
 * Shows activities as tiles in a RecyclerView, each with a remote image and the activity type
 * name. Tapping a tile navigates to the add-activity screen and passes that activity's identifiers
 * as strings in a bundle. Images are loaded with Picasso from an upload path built from the shared
 * day care code and the activity's image name. After clearValues the list is null, and
 * getItemCount dereferences it with !!, so the adapter must be detached from its RecyclerView
 * before that call.
 */
package Adapters

import Models.ActivitiesModels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.valnovia.a360daycareteacherapp.GlobalVariableClass
import com.valnovia.a360daycareteacherapp.R
import com.squareup.picasso.Picasso

import java.util.ArrayList

class GetAllActivitiesAdapter(
    private var activityItem:ArrayList<ActivitiesModels>?,
    private var globalVariableClass: GlobalVariableClass,
    private var context: FragmentActivity?,
    isLastPage: Boolean = false
) :
    RecyclerView.Adapter<GetAllActivitiesAdapter.ActivitiesHolder>() {


    private var showLoader: Boolean? = !isLastPage// if no more page then stop the loader

    override fun getItemCount(): Int {
        return activityItem!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivitiesHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.get_all_activities_fragment_adapter, parent, false)
        return ActivitiesHolder(view)
    }

    override fun onBindViewHolder(holder: ActivitiesHolder, position: Int) {
        holder.mainView.setOnClickListener {
            // The position is captured when the row is bound, so the click sends whichever item
            // sat at that index at bind time.
            listener(activityItem!![position])
        }


        // The large variant of the image is requested; the placeholder shows while loading and the
        // launcher icon shows on failure.
        Picasso.get()
            ?.load("https://app.nursery.example/uploads/" + globalVariableClass.dayCareCode + "/large/" + activityItem!![position].activityImage)
            ?.placeholder(R.drawable.loading_remote_images)
            ?.error(R.mipmap.ic_launcher)
            ?.into(holder.activityImage)

        holder.activitiesName.text = activityItem!![position].activitiesType

    }

    class ActivitiesHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainView: ConstraintLayout = view.findViewById(R.id.activityMainView)
        var activityImage: ImageView = view.findViewById(R.id.activityImage)
        val activitiesName: TextView = view.findViewById(R.id.activitiyName)
    }


    // Releases the list and context references
    fun clearValues() {
        activityItem?.clear()
        activityItem?.iterator()
        activityItem = null
        context = null
        showLoader = null
    }


    private fun listener(activity: ActivitiesModels) {
        try {
            // Each value goes through toString(), so a null field arrives as the text "null"
            // rather than as a missing key.
            context?.findNavController(R.id.fl_mainFragmentView)?.navigate(R.id.nav_to_get_all_student_to_add_activity,
                bundleOf("activityId" to activity.activitiesId.toString(),
                    "activityFields" to activity.activityFields.toString(),
                    "classId" to activity.classId.toString(),
                    "activityTypeId" to activity.activityTypeId.toString()))

        } catch (e: Exception) {
            // Failures here, such as no NavController being found for the container id, are
            // printed and the tap does nothing.
            e.printStackTrace()
        }
    }
    override fun getItemId(position: Int): Long {
        // The id is the row position, so ids change whenever items are inserted or removed before
        // a row.
        return position.toLong()
    }


}
