/*
 * Shows a mixed list of group headers and selectable entries in a RecyclerView, picking one of
 * three row layouts per item and reporting a tapped entry's id, title and avatar name through a
 * callback. getItemViewType classifies each item, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills it and attaches the click handler. The first view-holder creation
 * copies the full list into allData. filter later rebuilds the shown list from that copy in place.
 * clearValues empties and drops every list and the context.
 */
package Adapters

import Models.RequestGroupModel
import Models.SingleSelectCustomModel
import Models.UserInfoModel

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.balysv.materialripple.MaterialRippleLayout
import com.valnovia.a360daycareteacherapp.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.util.Locale

/**
 * Items are held as Any, so every bind and type check casts to RequestGroupModel or
 * SingleSelectCustomModel.
 */
class CustomAdapterSingleSelect(
    private var items: ArrayList<Any>?,
    private val userInfoModel: UserInfoModel?,
    private var context: Context?,
    private val onItemSelected: (id: Int, title: String, avatar: String) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This holds the same list object as items, not a copy, so clearing or refilling searchArray
     * changes what getItemCount and onBindViewHolder read.
     */
    private var searchArray: ArrayList<Any>? = items

    /**
     * This is the unfiltered master list. It starts empty and is filled only when the first view
     * holder is created.
     */
    private var allData: ArrayList<Any>? = ArrayList()

    companion object {
        private const val HEADER_ITEM = 0
        private const val TYPE_DESCRIPTION = 1
        private const val TYPE_NO_DESCRIPTION = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The copy is taken only while allData is empty, so later holder creations keep the
        // original full list. filter reads only allData, so it relies on this having run.
        if (allData!!.size == 0) {
            allData!!.addAll(items!!)
        }
        return when (viewType) {
            HEADER_ITEM -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.custom_adapter_header, parent, false)
                GroupHolder(view)
            }
            TYPE_DESCRIPTION -> {
                val itemView = LayoutInflater.from(context)
                    .inflate(R.layout.custom_adapter_layout_with_description, parent, false)
                TextDescriptionViewHolder(itemView)
            }
            else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.custom_adapter_layout, parent, false)
                TextNoDescriptionViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch is on the holder class, which getItemViewType chose for this position. The
        // casts below therefore match the item type.
        when (holder) {
            is GroupHolder -> holder.groupTitle.text = (items!![position] as RequestGroupModel).requestGroupName
            is TextNoDescriptionViewHolder -> {
                holder.title.text = (items!![position] as SingleSelectCustomModel).title
                Picasso.get()
                    .load("https://app.childcare-portal.example/uploads/" + userInfoModel?.daycareCode + "/small/" + (items!![position] as SingleSelectCustomModel).avatar)
                    ?.fit()
                    ?.placeholder(R.drawable.loading_remote_images)
                    ?.error(R.mipmap.ic_launcher)
                    ?.into(holder.avatar)

                //On select
                holder.mainView.setOnClickListener {

                    try {

                        // Null and empty avatars are both reported as "no-image". For example,
                        // avatar "" gives (id, title, "no-image").
                        onItemSelected((items!![position] as SingleSelectCustomModel).id,
                                    (items!![position] as SingleSelectCustomModel).title,
                                    (if ((items!![position] as SingleSelectCustomModel).avatar != null && (items!![position] as SingleSelectCustomModel).avatar!!.isNotEmpty()
                                    ) (items!![position] as SingleSelectCustomModel).avatar!! else "no-image"))

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }


            }
            is TextDescriptionViewHolder -> {

                holder.titleDescription.text = (items!![position] as SingleSelectCustomModel).title
                Picasso.get()
                    .load("https://app.childcare-portal.example/uploads/" + userInfoModel?.daycareCode + "/small/" + (items!![position] as SingleSelectCustomModel).avatar)
                    ?.fit()
                    ?.placeholder(R.drawable.loading_remote_images)
                    ?.error(R.mipmap.ic_launcher)
                    ?.into(holder.avatarDescription)
                // Only entries with a non-empty description reach this holder, so this field
                // always has visible text.
                holder.description.text = (items!![position] as SingleSelectCustomModel).description

                //On select
                holder.mainViewDescription.setOnClickListener {
                    onItemSelected((items!![position] as SingleSelectCustomModel).id,
                        (items!![position] as SingleSelectCustomModel).title,
                        (if ((items!![position] as SingleSelectCustomModel).avatar != null && (items!![position] as SingleSelectCustomModel).avatar!!.isNotEmpty()
                        ) (items!![position] as SingleSelectCustomModel).avatar!! else "no-image"))
                }


            }

        }
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items!![position] is SingleSelectCustomModel) {
            // An entry with description "Room 2" gets TYPE_DESCRIPTION. An entry with description
            // "" gets the plain layout.
            if ((items!![position] as SingleSelectCustomModel).description.isNotEmpty()) {
                TYPE_DESCRIPTION

            } else {
                TYPE_NO_DESCRIPTION
            }
        } else {
            // Headers are recognised only as RequestGroupModel. Any other class is drawn with the
            // plain row layout.
            if (items!![position] is RequestGroupModel) {
                HEADER_ITEM

            } else {
                // Any other type falls back to the plain layout.
                TYPE_NO_DESCRIPTION
            }
        }
    }

    /**
     * Header rows have no click listener, so only SingleSelectCustomModel rows can trigger
     * onItemSelected.
     */
    class GroupHolder(vGroup: View) : RecyclerView.ViewHolder(vGroup) {
        val groupTitle: TextView = vGroup.findViewById(R.id.tv_groupTitle)
    }

    class TextNoDescriptionViewHolder(vNoDescription: View) : RecyclerView.ViewHolder(vNoDescription) {
        val mainView: MaterialRippleLayout = vNoDescription.findViewById(R.id.mrl_mainView)
        val avatar: RoundedImageView = vNoDescription.findViewById(R.id.iv_avatar)
        val title: TextView = vNoDescription.findViewById(R.id.tv_title)
    }

    class TextDescriptionViewHolder(vDescription: View) : RecyclerView.ViewHolder(vDescription) {
        val mainViewDescription: MaterialRippleLayout = vDescription.findViewById(R.id.mrl_mainViewDescription)
        val avatarDescription: ImageView = vDescription.findViewById(R.id.iv_avatarDescription)
        val titleDescription: TextView = vDescription.findViewById(R.id.tv_titleDescription)
        val description: TextView = vDescription.findViewById(R.id.tv_description)
    }

    // SEARCH FILTER
    fun filter(sequence: String) {

        // Matches are collected in a separate list before searchArray is cleared. Filling
        // searchArray while reading from it would lose data if it shared a list with the source.
        val filteredList = ArrayList<Any>()

        // The match is a case-insensitive substring test on title or description using
        // Locale.ROOT. For example, "ann" matches the title "Anna" or the description "Joanne".
        if (!TextUtils.isEmpty(sequence)) {
            for (item in allData!!) {
                if (item is SingleSelectCustomModel) {
                    if (item.title.lowercase(Locale.ROOT).contains(sequence.lowercase(Locale.ROOT))
                        || item.description.lowercase(Locale.ROOT).contains(sequence.lowercase(Locale.ROOT))) {
                        filteredList.add(item)
                    }

                } else {
                    // Headers and other non-entry items are always kept, even when none of their
                    // entries match.
                    filteredList.add(item)
                }
            }
        } else {
            // An empty query restores every item from the master copy.
            filteredList.addAll(allData!!)
        }

        // Because searchArray is the items list, this clear and addAll replace the adapter's data
        // directly before the full redraw.
        searchArray!!.clear()
        searchArray!!.addAll(filteredList)
        notifyDataSetChanged()
        // Clearing the temporary list afterwards does not affect searchArray, which already holds
        // its own copies of the references.
        filteredList.clear()
    }

    /**
     * Drops every list and the context, so no further binding or counting is possible after this
     * call.
     */
    fun clearValues() {
        items?.clear()
        items?.iterator()
        items = null

        searchArray?.clear()
        searchArray?.iterator()
        searchArray = null

        allData?.clear()
        allData?.iterator()
        allData = null

        context = null
    }
}
