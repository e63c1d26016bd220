/*
 * Shows a list of activity entries with one extra footer row at the end that holds a load-more
 * spinner. Each entry row loads two remote images with Picasso and fills in its text fields.
 * Tapping the row opens the details screen, and the edit button opens the activity form in edit
 * mode. The delete button asks for confirmation and then sends a DELETE request; the adapter
 * reports progress through three callbacks and never removes the item itself. The caller toggles
 * the spinner with showLoading and releases the data with clearValues.
 */
package Adapters

import Models.ActivitiesModels
import Utils.UtilsClass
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
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.github.kittinunf.fuel.core.Response
import com.valnovia.a360daycareteacherapp.GlobalVariableClass
import com.valnovia.a360daycareteacherapp.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

/**
 * When deletion is confirmed, onDelete runs before the request is sent. After that, exactly one of
 * deleteActivitySuccessfully or onDeleteFails runs, depending on the request's result.
 */
class ActivitiesAdapter(private var activityItem: ArrayList<ActivitiesModels>?, private var globalVariableClass: GlobalVariableClass, private var context: FragmentActivity?, isLastPage: Boolean = false, private var onDelete: () -> Unit, private var deleteActivitySuccessfully: () -> Unit, private var onDeleteFails: (response: Response) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The spinner starts visible unless the caller says the last page is already loaded. The value
     * is nullable only so clearValues can drop it, and binding the footer after that throws.
     */
    private var showLoader: Boolean? = !isLastPage

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        var view: View? = null

        val holder: RecyclerView.ViewHolder

        // View type 1 is a data row and any other value is the footer, matching the values
        // returned by getItemViewType.
        if (viewType == 1) {

            view = LayoutInflater.from(context!!).inflate(R.layout.activity_list_layout, parent, false)
            holder = ActivitiesHolder(view)

        } else {

            view = LayoutInflater.from(context!!).inflate(R.layout.load_more_view, parent, false)
            holder = FooterView(view)
        }

        return holder

    }


    /**
     * One slot is reserved for the footer. With 10 items the count is 11 and position 10 is the
     * footer, so an empty list still shows the footer alone.
     */
    override fun getItemCount(): Int {
        return activityItem!!.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == activityItem!!.size) {
            //bind load more view
            return 0
        }

        return 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ActivitiesHolder) {

            // Each listener captures the position from the time of binding. If the list changes
            // without a rebind, a click acts on whatever entry now sits at that index.
            holder.mainView.setOnClickListener { listener(position) }
            holder.deleteButton.setOnClickListener { deleteActivity(activityItem!![position].activitiesId) }
            holder.editButton.setOnClickListener { editActivity(activityItem!![position]) }
            // The child photo path is built from the daycare code and the entry's image name. If
            // loading fails, the default image that UtilsClass picks from the child's gender is
            // shown instead.
            Picasso.get().load("https://app.childcare-portal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + activityItem!![position].childImage)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.loading_remote_images)
                    .error(UtilsClass.getChildDefaultImage(activityItem!![position].gender))
                    .into(holder.childPhoto)
            Picasso.get().load("https://app.childcare-portal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + activityItem!![position].typeImage)
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.loading_remote_images)
                    .error(R.mipmap.ic_launcher)
                    .into(holder.typeImage)
            holder.activitiesDate.text = activityItem!![position].activitiesTime
            holder.activitiesType.text = activityItem!![position].activitiesType
            holder.childName.text = activityItem!![position].childName
            // The summary is shown only when it is non-empty and is not the literal text "null";
            // otherwise the row collapses it with GONE.
            if (activityItem!![position].summary?.isNotEmpty() == true && activityItem!![position].summary != "null"){
                holder.summary.visibility = View.VISIBLE
                holder.summary.text = activityItem!![position].summary
            }else{
                holder.summary.visibility = View.GONE
            }
        } else if (holder is FooterView) {
            // The footer only reads the flag when it is bound, so a change made through
            // showLoading appears after the caller notifies the adapter.
            if (showLoader!!) {
                holder.footerMainView.visibility = View.VISIBLE
            } else {
                holder.footerMainView.visibility = View.GONE
            }
        }

    }

    /**
     * Every id is passed as a string, together with isEditMode set to true. Navigation failures,
     * such as finding no NavController, are caught and only printed.
     */
    private fun editActivity(activity: ActivitiesModels) {
        try {
            context?.findNavController(R.id.fl_mainFragmentView)?.navigate(R.id.nav_to_add_activity_form_classes_details, bundleOf("activityId" to activity.activitiesId.toString(), "classId" to activity.classId.toString(),
                    "isEditMode" to true, "activityTypeId" to activity.activityTypeId.toString()))
        } catch (ex: Exception) {
            ex.printStackTrace()

        }
    }

    /**
     * Cancelling the dialog with the negative button or outside the dialog sends no request. The
     * dialog is also closed after either result of the request.
     */
    private fun deleteActivity(activitiesId: Int?) {
        val dialog = MaterialDialog(context!!)
                .cornerRadius(10F)
                .title(R.string.alert)
                .message(R.string.deleteActivityConfirmationMessage)
                .positiveButton(R.string.delete) { dialog ->
                    onDelete()
                    // The user token is sent in the parameter map, and the entry's id is appended
                    // to the request path.
                    UtilsClass().doPromise(context!!,

                            mapOf(
                                    Pair("token", globalVariableClass.userToken)

                            ),
                            "ActivitiesAdapter (delete activity)",
                            "https://app.childcare-portal.example/api/teachers/activities/" + activitiesId,
                            "DELETE",
                            "none"
                    )
                            .success {
                                deleteActivitySuccessfully()
                                dialog.cancel()
                            }
                            .fail { error ->
                                onDeleteFails(error)
                                dialog.cancel()
                            }
                }

                .negativeButton(R.string.cancel) {
                    it.cancel()
                }
                .onCancel {
                    it.cancel()
                }
        dialog.show()

    }

    /**
     * The views are looked up once for each inflated row and then reused on every bind.
     */
    class ActivitiesHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainView: ConstraintLayout = view.findViewById(R.id.activitiesListMainLayout)
        val childPhoto: RoundedImageView = view.findViewById(R.id.childPhoto)
        val summary : TextView = view.findViewById(R.id.summury)
        var typeImage: ImageView = view.findViewById(R.id.typeImage)
        val childName: TextView = view.findViewById(R.id.childName)
        val activitiesDate: TextView = view.findViewById(R.id.activityDate)
        val activitiesType: TextView = view.findViewById(R.id.activityType)
        val editButton: TextView = view.findViewById(R.id.edit)
        val deleteButton: TextView = view.findViewById(R.id.delete)
    }

    class FooterView(view: View) : RecyclerView.ViewHolder(view) {
        val footerMainView: ConstraintLayout = view.findViewById(R.id.cl_loadMoreView)
    }


    /**
     * This drops the list, the context and the spinner flag. Afterwards getItemCount and binding
     * throw through their non-null assertions, so call it only when the adapter is being
     * discarded.
     */
    fun clearValues(){
        activityItem?.clear()
        activityItem?.iterator()
        activityItem = null
        context = null
        showLoader = null
    }

    /**
     * Called with no argument, this hides the footer spinner.
     */
    fun showLoading(status: Boolean = false) {
        showLoader = status
    }

    /**
     * Nullable ids and names turn into the text "null" through toString. The other values are
     * passed as they are to the details screen.
     */
    private fun listener(position: Int) {

        try {

            context?.findNavController(R.id.fl_mainFragmentView)?.navigate(R.id.nav_to_activities_details, bundleOf(
                    Pair("activityId", activityItem!![position].activitiesId.toString()),
                    Pair("childName", activityItem!![position].childName.toString()),
                    Pair("activityTitle", activityItem!![position].activitiesType),
                    Pair("activityImage", activityItem!![position].activityImage),
                    Pair("activityDescription", activityItem!![position].notes),
                    Pair("activityDate", activityItem!![position].activitiesDate),
                    Pair("activitySummary", activityItem!![position].summary)
            ))
        } catch (ex: Exception) {
            ex.printStackTrace()

        }
    }

    /**
     * Each item's id is simply its position, so an entry gets a different id when items are
     * inserted or removed before it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


}
