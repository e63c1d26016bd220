/*
 * Chooses between an alert dialog and an empty-state layout to report that the server could not be
 * reached.
 */
package Utils

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.valnovia.a360daycareteacherapp.R
import com.vlonjatg.progressactivity.ProgressConstraintLayout

class ShowErrorConnectionSecondRunnable(var dataSize: Int?, var prlEmptystate: ProgressConstraintLayout?, var context: Activity) : Runnable {

    override fun run() {
        // A null or non-zero dataSize produces the dialog, and only 0 uses the layout. For
        // example, null shows the alert, while 0 swaps in the no-connection drawable.
        if (dataSize == null || dataSize != 0) {
            MaterialDialog(context).show {
                cornerRadius(10f)
                title(R.string.alert)
                message(R.string.unableToConnect)
                positiveButton(R.string.ok)
            }
        } else {
            // The safe call means a missing layout leaves the screen unchanged.
            prlEmptystate?.showEmpty(
                R.drawable.no_internet_connection,
                context.getString(R.string.noConnection),
                context.getString(R.string.unableToConnect)
            )
        }
    }

}
