/*
 * Builds a form field that shows a label, an optional tooltip icon and an end icon, and displays
 * the current selection as removable chips. The constructor inflates the layout, sets the label
 * and icon, wires the tooltip, and passes the whole field to MultiSelectFieldClickListener as the
 * container's click handler. setValues appends one chip per value, one id to selectedIDs and, when
 * indices are enabled, one item position to selectedIndices. Clearing a chip removes the entries
 * at that chip's position, so the chip container and both lists must stay in the same order.
 * resetField empties the chips and lists, while clearValues nulls the state, after which calls
 * that use !! on it throw.
 */
package Fields

import Models.UserInfoModel
import Utils.UtilsClass
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.valnovia.a360daycareteacherapp.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.multi_select_field.view.*

class MultiSelectField(
    internal var context: Context?,
    private var rootView: RelativeLayout?,
    private var labelText: String?,
    internal var items: ArrayList<String>?,
    internal var itemsIDs: ArrayList<Int>?,
    private var fieldID: String?,
    internal val onClick: () -> Unit = {},
    private var required: Boolean? = false,
    private var description: String? = "",
    endIcon: Int = R.drawable.right_arrow,
    internal var images: ArrayList<String>? = arrayListOf(),
    private var userInfoModel: UserInfoModel? = null,
    private var isHiddenByDefault: Boolean? = false,
    internal var isSelectedIndicesDisabled: Boolean? = false
) {
    internal var multiSelectFieldView: View? = null
    // One id per chip, in the same order as the children of ll_ShipContainer, because chip removal
    // deletes by container position.
    internal var selectedIDs: ArrayList<Int?>? = null
    // Position of each chip's id within itemsIDs, or -1 when absent; only maintained while
    // isSelectedIndicesDisabled is false.
    internal var selectedIndices: ArrayList<Int?>? = null
    internal var selectedIndexes: ArrayList<Int>? = null

    init {
        // Inflated with no parent; callers attach the view returned by getField.
        multiSelectFieldView = LayoutInflater.from(context).inflate(R.layout.multi_select_field, null)
        selectedIDs = arrayListOf()
        selectedIndices = arrayListOf()
        selectedIndexes = arrayListOf()
        // setLabel reads required, which the constructor has already assigned, and appends " *"
        // when it is true.
        setLabel(labelText!!)
        setRightIcon(endIcon)
        // A non-empty description shows its HTML-stripped text as a tooltip on tap, an empty one
        // hides the icon, and a null one throws here.
        if (description!!.length > 0) {
            multiSelectFieldView!!.iv_tipImage.setOnClickListener {
                UtilsClass.showToolTip(context!!, UtilsClass.stripHtml(description!!), it, rootView!!)
            }
        } else {
            multiSelectFieldView!!.iv_tipImage.visibility = View.GONE
        }
        multiSelectFieldView!!.cl_multiSelectFieldView.setOnClickListener(MultiSelectFieldClickListener(this))

        // Hides only the inner container; showField and hideField toggle that same view later.
        if (isHiddenByDefault!!){
            multiSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_multiSelectFieldView)?.visibility = View.GONE
        }
    }

    fun getIfIsHidden() : Boolean?{
        return  isHiddenByDefault
    }

    fun showField(){
        multiSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_multiSelectFieldView)?.visibility = View.VISIBLE
    }
    fun hideField(){
        multiSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_multiSelectFieldView)?.visibility = View.GONE
    }


    // Only swaps the source lists; existing chips, selectedIDs and selectedIndices keep values
    // derived from the previous lists.
    fun setItems(items: ArrayList<String>?, itemsIDs: ArrayList<Int>?, images: ArrayList<String>? = arrayListOf()){
        this.items = items
        this.itemsIDs = itemsIDs
        this.images = images
    }

    // Calling this twice throws at selectedIDs!! because the first call leaves it null.
    fun clearValues(){
        multiSelectFieldView = null
        context = null
        rootView = null
        labelText = null
        fieldID = null
        required = null
        description = null
        this.items?.clear()
        this.items?.let {
            for (item in it) {
                it.remove(item)
            }
        }
        items = null

        this.itemsIDs?.clear()
        this.itemsIDs?.let {
            for (item in it) {
                it.remove(item)
            }
        }
        itemsIDs = null
        selectedIDs!!.clear()
        for (item in selectedIDs!!) {
            selectedIDs!!.remove(item)
        }
        selectedIDs = null

        selectedIndices!!.clear()
        for (item in selectedIndices!!) {
            selectedIndices!!.remove(item)
        }

        selectedIndices = null
        isHiddenByDefault = null
        isSelectedIndicesDisabled = null
    }

    fun getField(): View {
        return multiSelectFieldView!!
    }

    fun setLabel(text: String){
        if (required!!) {
            multiSelectFieldView!!.tv_multiSelectLabel.text = "$text *"

        } else {
            multiSelectFieldView!!.tv_multiSelectLabel.text = "$text"
        }
    }

    fun setRightIcon(resID: Int){
        multiSelectFieldView!!.iv_rightImage.setImageResource(resID)
    }

    fun getFieldId(): String?{
        return fieldID
    }

    // Returns the live list, so later chip removals and appends show up in the caller's reference.
    fun getSelectedIDs(): ArrayList<Int?> {
        return selectedIDs!!
    }

    fun getValues(): ArrayList<String> {
        return items!!
    }

    // values, ids and images are read at the same position i, so non-empty ids and images need at
    // least values.size entries. Chips are appended to any already present, so call resetField
    // first to replace a selection.
    fun setValues(values: Array<out CharSequence>, ids: List<Int?>? = arrayListOf(), images: ArrayList<String>? = arrayListOf()){
        for (i in values.indices) {
            val chipView = LayoutInflater.from(context).inflate(R.layout.custum_chip_view, null)
            chipView?.findViewById<ImageView>(R.id.iv_chipClear)?.visibility = View.VISIBLE
            chipView?.findViewById<TextView>(R.id.tv_label)?.text = values[i].toString()
            if (images!!.isNotEmpty()) {
                // The remote image is fitted into the chip avatar, with a placeholder while
                // loading and the launcher icon on error.
                Picasso.get().load("https://app.uploads-host.example/uploads/${userInfoModel?.daycareCode}/small/${images[i]}").fit().placeholder(R.drawable.loading_remote_images)
                    .error(R.mipmap.ic_launcher).into(chipView?.findViewById<RoundedImageView>(R.id.riv_avatar))
            } else {
                chipView?.findViewById<RoundedImageView>(R.id.riv_avatar)?.visibility = View.GONE
            }
            // Clearing a chip drops the entries at the chip's position in the container
            chipView.findViewById<ImageView>(R.id.iv_chipClear).setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    // The position is read before removeView, since a detached chip has no
                    // position left for the list removals to use.
                    selectedIDs!!.removeAt(multiSelectFieldView!!.ll_ShipContainer.indexOfChild(chipView))
                    if (!isSelectedIndicesDisabled!!)
                        selectedIndices!!.removeAt(multiSelectFieldView!!.ll_ShipContainer.indexOfChild(chipView))
                    multiSelectFieldView!!.ll_ShipContainer.removeView(chipView)
                    // With no chips left the label returns to its empty-state size of 16.
                    if (multiSelectFieldView!!.ll_ShipContainer.childCount == 0 ){
                        multiSelectFieldView!!.tv_multiSelectLabel.textSize = 16f
                    }
                }
            })
            // With empty ids the id comes from itemsIDs by position: values ["A","B"] and itemsIDs
            // [4,8,15] add 4 then 8.
            selectedIDs!!.add(if (ids!!.isNotEmpty()) ids[i] else itemsIDs!![i])
            multiSelectFieldView!!.ll_ShipContainer.addView(chipView)
        }

        // Record the positions of the given ids within the item ids
        if (ids!!.isNotEmpty() && !isSelectedIndicesDisabled!!)
            // One index per chip, in chip order, so a cleared chip drops its own entry: itemsIDs
            // [4,8,15] with ids [15,4] adds 2 then 0; an id missing from itemsIDs adds -1.
            for (id in ids) selectedIndices?.add(itemsIDs!!.indexOf(id))
        // Any chip shrinks the label to 13 so it sits above the chips.
        if (multiSelectFieldView!!.ll_ShipContainer.childCount > 0 ){
            multiSelectFieldView!!.tv_multiSelectLabel.textSize = 13f
        }

    }

    // New lists replace the old ones, so a list obtained earlier from getSelectedIDs keeps its old
    // contents. selectedIndices is kept as is when indices are disabled.
    fun resetField() {
        multiSelectFieldView!!.ll_ShipContainer.removeAllViews()
        selectedIDs = arrayListOf()
        if (!isSelectedIndicesDisabled!!)
            selectedIndices = arrayListOf()
        multiSelectFieldView!!.tv_multiSelectLabel.textSize = 16f
    }
}
