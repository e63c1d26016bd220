package Fields

import android.view.View
import com.afollestad.materialdialogs.*
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.google.android.flexbox.FlexboxLayout
import com.valnovia.a360daycareteacherapp.R

class MultiSelectFieldClickListener (private var multiSelectField: MultiSelectField) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Runs the field's hook before the dialog appears.
        multiSelectField.onClick.invoke()
        // Preselects the positions of the chips shown unless tracking is disabled; then the dialog
        // always opens empty.
        MaterialDialog(multiSelectField.context!!)
            .cornerRadius(10f)
                .title(R.string.selectAnItem)
                .listItemsMultiChoice(
                    items = multiSelectField.items as List<CharSequence>,
                    initialSelection = if (multiSelectField.isSelectedIndicesDisabled!!) intArrayOf() else multiSelectField.selectedIndices!!.filterNotNull().filter { it >= 0 }.toIntArray()
                ) { _, listOfIndices, listOfStrings ->

                    multiSelectField.multiSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer)
                        .removeAllViews()
                    // Drop the previous selection before storing the new one
                    multiSelectField.selectedIDs!!.removeAll(multiSelectField.selectedIDs!!)
                    if (!multiSelectField.isSelectedIndicesDisabled!!) {
                        // setValues below records the chosen positions again, one per chip
                        multiSelectField.selectedIndices!!.removeAll(multiSelectField.selectedIndices!!)
                        multiSelectField.selectedIndexes?.clear()
                        multiSelectField.selectedIndexes?.addAll(listOfIndices.toTypedArray())
                    }

                    // The chip container was emptied above, so this redraws it from the chosen
                    // labels with their own ids and images.
                    val images = multiSelectField.images!!
                    multiSelectField.setValues(listOfStrings.toTypedArray(), ids = listOfIndices.map { multiSelectField.itemsIDs!![it] },
                        images = if (images.isEmpty()) images else ArrayList(listOfIndices.map { images[it] }))
                }
                .positiveButton(R.string.select)
        .show()
    }
}
