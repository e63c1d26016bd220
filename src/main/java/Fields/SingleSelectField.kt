/*
 * Builds a form field that shows a floating label and a chosen value, and opens a picker dialog
 * when the label, value, arrow or container is tapped. Taps go through onClickListener, which
 * shows either a plain MaterialDialog single-choice list or, via checkItems, a custom layout whose
 * RecyclerView lists data, with an optional debounced search. Every pick ends in setValue, which
 * updates the view and selectedID and then reports through onSetValue. If items are empty when the
 * picker is requested, noDataByDefault is set so that a later setItems opens the picker once data
 * arrives. After clearValues the field must not be used again.
 */
package Fields

import Adapters.CustomAdapterSingleSelect

import Models.SingleSelectCustomModel
import Models.UserInfoModel

import Utils.UtilsClass

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.RelativeLayout
import android.widget.SearchView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.valnovia.a360daycareteacherapp.R
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.single_select_add_edit_fields.view.*

class SingleSelectField(
    private var context: Context?,
    private var rootView: RelativeLayout?,
    private var labelText: String?,
    private var items: ArrayList<String>?,
    private var itemsIDs: ArrayList<Int>?,
    private var fieldID: String?,
    private val onClick: () -> Unit = {},
    private var required: Boolean? = false,
    private var description: String? = "",
    endIcon: Int = R.drawable.right_arrow,
    private val onSetValue: (selectedValue: String, selectedItemId: Int) -> Unit = SingleSelectFieldCallback,
    private val isShowImages: Boolean = false,
    private val activity: FragmentActivity? = null,
    private val customDialogLayout: Int = 0,
    private var userInfoModel: UserInfoModel? = null
) {

    private var selectFieldView: View? = null
    // 0 stands for no selection: the clear button and resetField both set it back to 0.
    private var selectedID: Int? = 0
    // When false, setValue, resetField and the clear button leave iv_clear's visibility unchanged.
    private var isClearEnabled = true
    // Set by checkItems when items are empty, and read by setItems to open the deferred picker
    // once.
    private var noDataByDefault = false
    // Backs the image and custom-layout adapter; checkItems hands the adapter a copy.
    private var data = ArrayList<Any>()
    // Time in milliseconds of the last search keystroke, compared against delay by
    // inputFinishChecker.
    private var lasTextEdit: Long? = 0
    private var delay: Long? = 1000 // 1 seconds after user stops typing
    private var searchText: String? = ""
    private var inputFinishChecker: Runnable? = null
    // The no-argument Handler binds to the constructing thread's Looper, so the field must be
    // built on a Looper thread such as the main thread.
    private var handler: Handler? = Handler()
    private var picasso: Picasso? = null


    init {
        // The view is inflated without a parent; the caller attaches it through getField.
        selectFieldView =
            LayoutInflater.from(context).inflate(R.layout.single_select_add_edit_fields, null)

        // setFloatingLabel reads required!!, so required must be non-null at construction.
        setFloatingLabel(labelText!!)
        setRightIcon(endIcon)
        // A null description throws here; an empty one hides the tip icon.
        if (description!!.isNotEmpty()) {
            selectFieldView!!.iv_tipImage.setOnClickListener {
                UtilsClass.showToolTip(
                    context!!,
                    UtilsClass.stripHtml(description!!),
                    it,
                    rootView!!
                )
            }
        } else
            selectFieldView!!.iv_tipImage.visibility = GONE

        // Clearing resets the view and reports ("", 0) through onSetValue, so listeners see a
        // deselection the same way as an empty setValue.
        selectFieldView!!.iv_clear.setOnClickListener {
            selectFieldView!!.tv_labelValue.text = ""
            selectedID = 0
            selectFieldView!!.cl_valueContainer.visibility = GONE
            if (isClearEnabled)
                selectFieldView!!.iv_clear.visibility = GONE
            // 16f is the label size with no value; setValue shrinks it to 13f.
            selectFieldView!!.tv_label.textSize = 16f
            selectFieldView!!.iv_rightImage.top = 2
            this.onSetValue("", 0)
        }
        // All four tap targets run the caller's onClick first and then open the picker.
        selectFieldView!!.tv_label.setOnClickListener {
            onClick()
            onClickListener()
        }
        selectFieldView!!.iv_rightImage.setOnClickListener {
            onClick()
            onClickListener()
        }

        selectFieldView!!.tv_labelValue.setOnClickListener {
            onClick()
            onClickListener()
        }

        selectFieldView!!.cl_selectFieldView.setOnClickListener {
            onClick()
            onClickListener()
        }
    }

    // Drops references and lists so the field holds nothing after it is discarded.
    fun clearValues() {
        selectFieldView = null
        selectedID = null
        context = null
        items?.clear()
        items?.iterator()
        items = null
        itemsIDs?.clear()
        itemsIDs?.iterator()
        itemsIDs = null
        fieldID = null
        required = null
        rootView = null
        labelText = null
        description = null
        // The pending search runnable is removed before the handler reference is dropped, so it
        // cannot fire later.
        if (inputFinishChecker != null && handler != null)
            handler!!.removeCallbacks(inputFinishChecker!!)
        handler = null
        lasTextEdit = null
        delay = null
        searchText = null
        inputFinishChecker = null
        picasso?.shutdown()
        picasso = null
    }

    fun getField(): View {
        return selectFieldView!!
    }

    // An empty value hides the value container and, when clearing is enabled, the clear icon. The
    // label still shrinks to 13f. onSetValue runs last, so the callback sees the updated view.
    fun setValue(value: String, selectedIDValue: Int, avatar: String? = "") {
        selectFieldView!!.tv_labelValue.text = value
        selectedID = selectedIDValue
        if (value.isNotEmpty()) {
            selectFieldView!!.cl_valueContainer.visibility = VISIBLE
        } else
            selectFieldView!!.cl_valueContainer.visibility = GONE
        if (isClearEnabled && value.isNotEmpty())
            selectFieldView!!.iv_clear.visibility = VISIBLE
        else if (isClearEnabled && value.isEmpty())
            selectFieldView!!.iv_clear.visibility = GONE
        selectFieldView!!.tv_label.textSize = 13f

        // Avatar visibility changes only when images are enabled and avatar is non-null.
        if (isShowImages && avatar != null) {
            if (avatar.isNotEmpty()) {
                selectFieldView?.iv_avatar?.visibility = VISIBLE
            } else if (avatar.isEmpty())
                selectFieldView?.iv_avatar?.visibility = GONE
        }
        // Picasso loads asynchronously into iv_avatar, showing the placeholder meanwhile and the
        // launcher icon on error.
        Picasso.get()
            .load("https://portal.example/uploads/" + userInfoModel?.daycareCode + "/small/" + avatar)
            ?.fit()
            ?.placeholder(R.drawable.loading_remote_images) // optional
            ?.error(R.mipmap.ic_launcher) // optional
            ?.into(selectFieldView!!.iv_avatar)
        onSetValue(value, selectedIDValue)
    }

    // For example, "Name" becomes "Name *" when required is true.
    fun setFloatingLabel(text: String) {
        if (required!!)
            selectFieldView!!.tv_label.text = "$text *"
        else
            selectFieldView!!.tv_label.text = text
    }

    fun setRightIcon(resID: Int) {
        selectFieldView!!.iv_rightImage.setImageResource(resID)
    }

    fun getFieldId(): String? {
        return this.fieldID
    }

    fun getValue(): String {
        return selectFieldView!!.tv_labelValue.text.toString()
    }

    // Throws once selectedID is null, which happens after clearValues.
    fun getSelectedID(): Int {
        return selectedID!!
    }

    // Unlike the clear button, this does not call onSetValue, and it also hides the avatar.
    fun resetField() {
        selectFieldView!!.tv_labelValue.text = ""
        selectFieldView!!.cl_valueContainer.visibility = GONE
        if (isClearEnabled)
            selectFieldView!!.iv_clear.visibility = GONE
        if (isShowImages) {
            selectFieldView?.iv_avatar?.visibility = GONE
        }
        selectFieldView!!.tv_label.textSize = 16f
        selectFieldView!!.iv_rightImage.top = 2
        selectedID = 0
    }

    // Enabling shows the clear icon even when no value is set.
    fun setClearButtonEnabled(enable: Boolean) {
        isClearEnabled = enable
        selectFieldView!!.iv_clear.visibility = if (enable) VISIBLE else GONE
    }

    // Replaces items and itemsIDs; with images enabled, a non-empty portalItems replaces data. A
    // picker opens only when an earlier request found no items.
    fun setItems(
        itemsArray: ArrayList<String>,
        itemsIDsArray: ArrayList<Int>?,
        images: ArrayList<String>?,
        portalItems: ArrayList<Any> = arrayListOf()
    ) {
        this.items = itemsArray
        this.itemsIDs = itemsIDsArray
        if (isShowImages) {
            if (portalItems.isNotEmpty())
                data = portalItems
        }

        if (noDataByDefault) {
            // images must be non-null on this path. An empty list falls back to the plain text
            // list.
            if (images!!.isEmpty()) {
                noDataByDefault = false
                MaterialDialog(context!!).show {
                    cornerRadius(10f)
                    title(R.string.selectAnItem)
                    listItemsSingleChoice(
                        items = items
                    ) { _, index, text ->
                        setValue(text.toString(), itemsIDs!![index], "")
                    }
                }
            } else {
                // Entries are appended to data, and itemsIDs and images must be at least as long
                // as items: for 3 items, indices 0 to 2 are read from each list.
                for (i in 0 until items!!.size) {
                    data.add(SingleSelectCustomModel(itemsIDs!![i], items!![i], avatar = images[i]))
                }
                checkItems(R.layout.layout_with_image)
            }
        }
    }

    // A non-zero customDialogLayout always gets the searchable custom dialog. Otherwise text items
    // get the plain list, and images get the image layout. With images off and items empty,
    // nothing opens.
    private fun onClickListener() {
        if (customDialogLayout != 0)
            checkItems(customDialogLayout, true)
        else {
            if (!isShowImages && items!!.isNotEmpty()) {
                MaterialDialog(context!!).show {
                    cornerRadius(10f)
                    title(R.string.selectAnItem)
                    listItemsSingleChoice(
                        items = items
                    ) { _, index, text ->
                        setValue(text.toString(), itemsIDs!![index], "")
                    }
                }
            } else if (isShowImages && customDialogLayout == 0) {
                checkItems(R.layout.layout_with_image)
            }
        }
    }

    // With empty items, this only sets noDataByDefault. The layout must contain rv_portals, and
    // searchView when searchable is true.
    private fun checkItems(layout: Int, searchable: Boolean = false) {
        if (items!!.isNotEmpty()) {
            val dialog = MaterialDialog(context!!).show {
                cornerRadius(10f)
                customView(layout, scrollable = false)
            }
            noDataByDefault = false
            val recyclerView = dialog.getCustomView().findViewById<RecyclerView>(R.id.rv_portals)
            recyclerView.scheduleLayoutAnimation()
            recyclerView.layoutManager = LinearLayoutManager(
                context
            )
            // The adapter gets a copy of data, so later additions to data do not change an open
            // dialog. A row tap sets the value and then dismisses.
            recyclerView.adapter = CustomAdapterSingleSelect(
                ArrayList(data),
                userInfoModel,
                context!!
            ) { selectedID, label, avatar ->
                setValue(label, selectedID, avatar)
                dialog.dismiss()
            }

            if (searchable) {
                val editSearch = dialog.getCustomView().findViewById<SearchView>(R.id.searchView)
                // Debounce state is reset each time a searchable dialog opens.
                lasTextEdit = 0
                delay = 1000
                searchText = ""
                inputFinishChecker = Runnable {
                    // For example, a keystroke at t=0 posts the check for t=1000. Another at t=400
                    // reposts it for t=1400. At t=1400 the test 1400 > 400+500 holds, so the
                    // latest text is filtered.
                    if (System.currentTimeMillis() > lasTextEdit!!.plus(delay!! - 500)) {
                        (recyclerView.adapter as CustomAdapterSingleSelect).filter(searchText!!)
                    }
                }
                editSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Submit is consumed without action; filtering runs only from text changes.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return true
                    }

                    // Each change cancels the pending check and reposts it delay milliseconds
                    // later, so filtering waits for a pause in typing.
                    override fun onQueryTextChange(newText: String): Boolean {
                        searchText = newText
                        if (handler != null)
                            handler!!.removeCallbacks(inputFinishChecker!!)
                        lasTextEdit = System.currentTimeMillis()
                        if (handler != null)
                            handler!!.postDelayed(inputFinishChecker!!, delay!!)
                        return true
                    }
                })
            }
        } else
            noDataByDefault = true
    }

}
