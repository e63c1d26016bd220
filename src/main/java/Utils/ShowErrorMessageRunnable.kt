/*
 * Shows a caller-supplied message in an alert dialog with an OK button; as a Runnable, it can be
 * posted to run later.
 */
package Utils

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.valnovia.a360daycareteacherapp.R

class ShowErrorMessageRunnable(val context: Activity, val message: String) : Runnable {

    override fun run() {
        MaterialDialog(context).show {
            cornerRadius(10f)
            title(R.string.alert)
            message(text = message)
            positiveButton(R.string.ok)
        }
    }

}
