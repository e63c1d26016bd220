/*
 * Turns a JSON array of student objects into StudentsModel entries and passes the list to
 * onSuccess. Any exception calls onException instead and writes a log entry.
 */
package Utils

import Models.StudentsModel
import android.content.Context
import org.json.JSONArray

class StudentsParser(
  private val isUserFullName: Boolean,
  private val onSuccess: (ArrayList<StudentsModel>) -> Unit,
  private val onException: () -> Unit,
  private val activity: Context?
): (Any) -> Unit {

  override fun invoke(dat: Any) {
    try {

      val list = arrayListOf<StudentsModel>()

      // If dat is not a JSONArray, the cast throws and the catch path runs. An element that is not
      // an object gives a null item, so optInt throws.
      for (i in 0 until (dat as JSONArray).length()) {
        val item = dat.optJSONObject(i)
        // A missing id becomes 0.
        val id = item.optInt("id", 0)
        var fullName: String?

        if (!isUserFullName) {
          val fname = item?.optJSONObject("attributes")?.optString("first_name", "")
          val lname = item?.optJSONObject("attributes")?.optString("last_name", "")
          fullName = "$fname $lname"
        } else fullName = item?.optJSONObject("attributes")?.optString("name", "")

        val image = item?.optJSONObject("attributes")?.optString("image", "")
        val gender = item?.optJSONObject("attributes")?.optString("gender", "")

        list.add(StudentsModel(id, fullName, image, gender))

      }

      // onSuccess runs inside the try, so an exception it throws also triggers onException and the
      // log.
      onSuccess(list)
    } catch (e: Exception) {
      onException()
      UtilsClass.writeLogs(activity, "", "StudentFragment", null, false, null, e)
    }
  }

}
