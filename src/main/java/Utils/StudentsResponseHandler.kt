/*
 * Runs onError on the UI thread, then starts background work from there that shows an error dialog
 * for the response.
 */
package Utils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.doAsync

class StudentsResponseHandler(
  val uc: UtilsClass,
  val activity: Context?,
  val onError: () -> Unit
): (Response) -> Unit {

  override fun invoke(res: Response) {
    (activity as FragmentActivity).runOnUiThread {
      onError()
      uc.doAsync {
        UtilsClass.showErrorDialog(res, activity as AppCompatActivity)
      }
    }
  }

}
