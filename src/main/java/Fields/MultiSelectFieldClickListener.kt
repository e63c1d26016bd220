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
        // Preselects the stored positions unless tracking is disabled; then the dialog always
        // opens empty.
        MaterialDialog(multiSelectField.context!!)
            .cornerRadius(10f)
                .title(R.string.selectAnItem)
                .listItemsMultiChoice(
                    items = multiSelectField.items as List<CharSequence>,
                    initialSelection = if (multiSelectField.isSelectedIndicesDisabled!!) intArrayOf() else multiSelectField.selectedIndexes!!.toIntArray()
                ) { _, listOfIndices, listOfStrings ->

                    multiSelectField.multiSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer)
                        .removeAllViews()
                    if (!multiSelectField.isSelectedIndicesDisabled!!) {
                        // Drop the previous selection before storing the new one
                        multiSelectField.selectedIDs!!.removeAll(multiSelectField.selectedIDs!!)
                        multiSelectField.selectedIndices!!.removeAll(multiSelectField.selectedIndices!!)
                        // Stores IDs, not positions: itemsIDs must align index for index with
                        // items.
                        multiSelectField.selectedIndices!!.addAll(listOfIndices.map { multiSelectField.itemsIDs!![it] })
                        multiSelectField.selectedIndexes?.addAll(listOfIndices.toTypedArray())
                    }

                    // The chip container was emptied above, so this redraws it from the chosen
                    // labels.
                    multiSelectField.setValues(listOfStrings.toTypedArray(), images = multiSelectField.images)
                }
                .positiveButton(R.string.select)
        .show()
    }
}
