/*
 * Shows a list of children as rows with a name and a remotely loaded avatar, and reports the
 * tapped child to the caller through the onItemSelected callback. onBindViewHolder reads the items
 * list by position, builds the image path from the daycare code in userInfoModel and the child's
 * image name, and wires the row click. clearValues empties and drops the list and the context, so
 * it must be called only once the adapter is no longer shown.
 */
package Adapters

import Models.CustomViewModel
import Models.UserInfoModel
import Utils.UtilsClass
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.balysv.materialripple.MaterialRippleLayout
import com.valnovia.a360daycareteacherapp.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.util.ArrayList

/**
 * items is held by reference, so the adapter and the caller share one list object.
 */
class CustomAdapter(

    private var items: ArrayList<CustomViewModel>?,
    private var userInfoModel: UserInfoModel?,
    private var context: FragmentActivity?,
    private val onItemSelected: (childId: Int?, childName: String?, childImage: String?, childGender: String?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // context must be set here; after clearValues this throws NullPointerException.
        val view = LayoutInflater.from(context!!).inflate(R.layout.custom_view_layout, parent, false)
        return TextNoDescriptionViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TextNoDescriptionViewHolder) {
            holder.title.text = items!![position].childName
            try {
                // Images come from Picasso's cache or the network; the gender-based default is shown on failure
                Picasso.get()?.load("https://app.images-host.example/uploads/${userInfoModel?.daycareCode}/small/${items!![position].childImage}")
                    ?.fit()
                    ?.centerCrop()
                    ?.placeholder(R.drawable.loading_remote_images)
                    ?.error(UtilsClass.getChildDefaultImage(items!!.get(position).childGender))
                    ?.into(holder.avatar)
            } catch (ex : Exception){
                ex.printStackTrace()
            }
            // The listener reads the list at the position given when the row was bound, not the
            // one current when it is tapped.
            holder.mainView.setOnClickListener {
                try {
                    // A child without an image or gender is reported with null for it.
                    onItemSelected.invoke(items!![position].childId, items!![position].childName, items!![position].childImage, items!![position].childGender)
                } catch (ex : Exception){
                    ex.printStackTrace()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Throws NullPointerException once clearValues has set items to null.
        return items!!.size
    }

    class TextNoDescriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainView: MaterialRippleLayout = view.findViewById(R.id.mrl_mainView)
        val avatar: RoundedImageView = view.findViewById(R.id.iv_avatar)
        val title: TextView= view.findViewById(R.id.tv_title)
    }

    fun clearValues() {
        if(items!=null){
            // Empties the shared list object itself, so the caller's list is emptied too.
            items!!.clear()
        }
        items?.iterator()
        items=null
        context=null
    }

}
