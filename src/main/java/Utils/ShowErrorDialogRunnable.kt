/*
 * Reports a failed HTTP response, choosing between dialogs and the empty-state layout from
 * dataSize and the status code. A 401 offers a logout button that deletes the stored user from the
 * Room "user_info" database, clears the global user on the application, opens LoginActivity and
 * finishes the current activity. Other statuses show the body's "message" field in a dialog, but
 * only when dataSize is null or non-zero.
 */
package Utils

import Models.AppDatabase
import android.app.Activity
import android.content.Intent
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.valnovia.a360daycareteacherapp.GlobalVariableClass
import com.valnovia.a360daycareteacherapp.LoginActivity
import com.valnovia.a360daycareteacherapp.R
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import org.jetbrains.anko.doAsync
import org.json.JSONException
import org.json.JSONObject

class ShowErrorDialogRunnable(
    var dataSize: Int?,
    var res: Response,
    var prlEmptystate: ProgressConstraintLayout?,
    var context: Activity
) : Runnable {

    override fun run() {
        // Null or any non-zero dataSize gets a dialog. A dataSize of 0 falls through to the layout
        // branch below.
        if (dataSize == null || dataSize != 0) {
            if (res.statusCode == 401) {
                MaterialDialog(context).show {
                    cornerRadius(10f)
                    title(R.string.anothorizedtitle)
                    message(text = context.getString(R.string.anothorizedmessage))
                    positiveButton(R.string.logout) {
                        // Each tap builds a new Room database instance. Only the DAO is obtained
                        // here; the queries run inside doAsync, since Room rejects main-thread
                        // queries by default.
                        val uii = Room.databaseBuilder(context, AppDatabase::class.java, "user_info").build().userDao()
                        doAsync {
                            uii.delete(uii.getUser())
                            (this@ShowErrorDialogRunnable.context.application as GlobalVariableClass).clearGlobalUser()
                        }
                        // LoginActivity starts and this activity finishes without waiting for the
                        // background delete and clear to complete.
                        context.startActivity(Intent(context, LoginActivity::class.java))
                        this@ShowErrorDialogRunnable.context.overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left)
                        this@ShowErrorDialogRunnable.context.finish()
                    }
                }
            } else {
                MaterialDialog(context).show {
                    cornerRadius(10f)
                    title(R.string.alert)
                    // The body is parsed as a JSON object and "message" defaults to an empty
                    // string when absent; a non-JSON body (e.g. an HTML error page) shows the
                    // generic error message.
                    message(text = try {
                        JSONObject(String(res.body().toByteArray(), Charsets.UTF_8)).optString("message", "")
                    } catch (e: JSONException) {
                        context.getString(R.string.errorOccurred)
                    })
                    positiveButton(R.string.ok)
                }
            }
        } else {
            // Empty list: unauthorized state is shown in the layout as well as in a dialog
            if (res.statusCode == 401) {
                prlEmptystate?.showEmpty(
                    R.drawable.anothorized,
                    context.getString(R.string.anothorizedtitle),
                    context.getString(R.string.anothorizedmessage)
                )
                // This repeats the logout dialog from the non-empty branch, so any change to the
                // logout steps must be made in both places.
                MaterialDialog(context).show {
                    cornerRadius(10f)
                    title(R.string.anothorizedtitle)
                    message(text = context.getString(R.string.anothorizedmessage))
                    positiveButton(R.string.logout) {
                        val uii = Room.databaseBuilder(context, AppDatabase::class.java, "user_info").build().userDao()
                        doAsync {
                            uii.delete(uii.getUser())
                            (this@ShowErrorDialogRunnable.context.application as GlobalVariableClass).clearGlobalUser()
                        }
                        context.startActivity(Intent(context, LoginActivity::class.java))
                        this@ShowErrorDialogRunnable.context.overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left)
                        this@ShowErrorDialogRunnable.context.finish()
                    }
                }
            }
        }
    }
}
