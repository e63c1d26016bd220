/*
 * Shows a fixed internal-server-error alert with an OK button when run, for example through
 * runOnUiThread.
 */
package Utils

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.valnovia.a360daycareteacherapp.R

class ShowErrorServerRunnable(val context: Activity) : Runnable {

    override fun run() {
        MaterialDialog(context).show {
            cornerRadius(10f)
            title(R.string.alert)
            message(R.string.internalServerError)
            positiveButton(R.string.ok)
        }
    }

}
