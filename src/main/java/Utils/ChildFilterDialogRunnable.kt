/*
 * Shows a rounded multi-choice dialog of children's names, with the given indices pre-checked.
 * Each change in selection passes the checked positions and the whole ID list to the callback, and
 * cancelling calls the cancel action.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.valnovia.a360daycareteacherapp.R

class ChildFilterDialogRunnable(
  private val activity: FragmentActivity,
  private val childrenArray: ArrayList<String>,
  private val selectedIndices: ArrayList<Int>?,
  private val onItemSelected: (IntArray, ArrayList<Int>) -> Unit,
  private val childrenIDSArray: ArrayList<Int>,
  private val onCancelDialog: () -> Unit
): Runnable {

  override fun run() {
    MaterialDialog(activity).apply {
      cornerRadius(10F)
      title(R.string.childFilter)
      listItemsMultiChoice(
        items = childrenArray,
        initialSelection = selectedIndices!!.toIntArray(),
        selection = { _, indices, _ -> onItemSelected(indices, childrenIDSArray) }
      )
      positiveButton(R.string.submit)
      onCancel { onCancelDialog() }
      show()
    }
  }

}
