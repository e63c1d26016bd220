/*
 * When run, calls configDataSuccess.onSuccess with the stored result 100 ms later, on the current
 * thread's looper.
 */
package Utils

import android.os.Handler

class ConfigSuccessRunnable(
  private val configDataSuccess: ConfigDataSuccess,
  private val result: Any?
): Runnable {

  override fun run() {
    Handler().postDelayed({ configDataSuccess.onSuccess(result) }, 100)
  }

}
