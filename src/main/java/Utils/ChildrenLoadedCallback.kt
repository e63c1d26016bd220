/*
 * Receives loaded students and appends each name and ID to the shared parallel lists. It then
 * opens the child filter multi-choice dialog on the UI thread, reporting checked positions
 * together with the ID list and forwarding cancel.
 */
package Utils

import Models.StudentsModel
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.valnovia.a360daycareteacherapp.R

class ChildrenLoadedCallback(
  private val childrenArray: ArrayList<String>,
  private val childrenIDSArray: ArrayList<Int>,
  private val activity: FragmentActivity,
  private val selectedIndices: ArrayList<Int>?,
  private val onItemSelected: (IntArray, ArrayList<Int>) -> Unit,
  private val onCancelDialog: () -> Unit
): (ArrayList<StudentsModel>) -> Unit {

  override fun invoke(result: ArrayList<StudentsModel>) {
    // Entries are appended, never cleared, so reusing the same lists for a second call duplicates
    // every child. A null name or ID throws.
    for (i in 0 until result.size) {
      childrenArray.add(result[i].studentFullName!!)
      childrenIDSArray.add(result[i].studentId!!)
    }

    // Building the dialog is posted to the UI thread, so invoke can be called from a worker
    // thread.
    activity.runOnUiThread {
      MaterialDialog(activity).apply {
        cornerRadius(10F)
        title(R.string.childFilter)
        listItemsMultiChoice(
          items = childrenArray,
          initialSelection = selectedIndices!!.toIntArray()
        ) { _, indices, _ ->
          onItemSelected(indices, childrenIDSArray)
        }
        positiveButton(R.string.submit)
        onCancel { onCancelDialog() }
        show()
      }
    }
  }

}
