/*
 * Shows a long-duration toast with the message from any Activity.
 */
package Utils

import android.app.Activity
import android.widget.Toast

fun Activity.showLongToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
