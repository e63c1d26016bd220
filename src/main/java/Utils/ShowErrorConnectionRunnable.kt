/*
 * Reports a connection failure either as a dialog or as the layout's empty state, depending on
 * dataSize.
 */
package Utils

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.valnovia.a360daycareteacherapp.R
import com.vlonjatg.progressactivity.ProgressConstraintLayout

class ShowErrorConnectionRunnable(var dataSize: Int?, var prlEmptystate: ProgressConstraintLayout?, var context: Activity) : Runnable {

    override fun run() {
        // Only a dataSize of exactly 0 reaches the empty state; null or any other value shows the
        // dialog. For example, 5 gives the alert and 0 gives the no-connection image.
        if (dataSize == null || dataSize != 0) {
            MaterialDialog(context).show {
                cornerRadius(10f)
                title(R.string.alert)
                message(R.string.unableToConnect)
                positiveButton(R.string.ok)
            }
        } else {
            // If prlEmptystate is null, this branch shows nothing at all.
            prlEmptystate?.showEmpty(
                R.drawable.no_internet_connection,
                context.getString(R.string.noConnection),
                context.getString(R.string.unableToConnect)
            )
        }
    }

}
