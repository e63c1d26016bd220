/*
 * Fills rows of an icon, a title and a value from basicInformationModels items. Each lookup checks
 * the list for null, so a missing list turns into a NullPointerException on count or bind.
 */
package Adapters

import Models.basicInformationModels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.valnovia.a360daycareteacherapp.R

class StudentBasicInformationAdapters(
    private var items: ArrayList<basicInformationModels>?,
    var context: FragmentActivity?
) : RecyclerView.Adapter<StudentBasicInformationAdapters.ChildrenHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildrenHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.child_basic_information_layout, parent, false)
        return ChildrenHolder(view)
    }

    class ChildrenHolder(view: View) : RecyclerView.ViewHolder(view) {

        val image:ImageView = view.findViewById<ImageView>(R.id.image)!!
        val title:TextView = view.findViewById<TextView>(R.id.title)!!
        val value:TextView=view.findViewById<TextView>(R.id.value)!!

    }
    override fun getItemCount(): Int {
        return if (items!=null) items!!.size else throw NullPointerException()
    }

    override fun onBindViewHolder(holder: ChildrenHolder, position: Int) {
        holder.title.text =if (items!=null) items!![position].title else throw NullPointerException()
        // The image field is used as a drawable resource id, not as a remote path.
        holder.image.setImageResource(if (items!=null) items!![position].image else throw NullPointerException())
        // The value shows only when it is non-empty and not the literal text "null". For example,
        // "12" is shown, while "" or "null" gives a blank. The blank is set explicitly so a
        // recycled row never keeps an earlier row's value.
        if ((if (items!=null) items!![position].value else throw NullPointerException()).isNotEmpty() && items!![position].value!= "null")
        {
            holder.value.text =items!![position].value
        }
        else
        {
            holder.value.text =""
        }
    }
}
