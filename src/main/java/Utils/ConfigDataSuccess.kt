package Utils

import Models.UserInfoInterface
import Models.UserInfoModel
import androidx.fragment.app.FragmentActivity
import com.valnovia.a360daycareteacherapp.GlobalVariableClass
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Class to Handle Request Success Implementation.
 *
 * @property onSuccess Function to Notify Success Status.
 * @property activity Instance to Activity.
 * @property globalVariableClass Instance to [GlobalVariableClass].
 * @property db Instance to [UserInfoInterface].
 * @property user Object to User Information.
 * @property utilsClass Instance to [UtilsClass].
 * @constructor Sets All Properties.
 */
class ConfigDataSuccess constructor(val utilsClass: UtilsClass,
                                      private val user:UserInfoModel?,
                                      val db:UserInfoInterface,
                                      val globalVariableClass: GlobalVariableClass,
                                      val activity: FragmentActivity,
                                      val onSuccess:(data:Any?) -> Unit):
        ((Any) -> Unit){

    /**
     * Invoke Function to Handle Request Success State Using [resp] Parameter.
     * @param resp Object to Response Message, a [JSONObject].
     */
    override operator fun invoke(resp:Any){
        // The cast throws if resp is not a JSONObject. A missing key yields an empty string, but a
        // missing "data" object yields null.
        val supportMail = (resp as JSONObject).optJSONObject("data")?.optString("mobile_support_email","")
        // The user is copied field by field, with only the support email replaced. The !! calls
        // throw when user is null or no "data" object came back.
        val newUser = UserInfoModel(
                user!!.userId, user.userName, user.userKey, user.userEmail, user.userMobile,
                user.userLanguage, user.userImage, user.userLastIP, user.userLastLoginAt,
                user.userPushToken, user.userCreatAt, user.userJobTitle, user.userToken,
                user.daycareCode, supportMail!!)
        // The rebuilt user goes to ConfigUserSaver off the main thread. The UI runnable below is
        // posted independently, so it may run first.
        utilsClass.doAsync(task = ConfigUserSaver(this,newUser))
        // Gets the raw response, not the rebuilt user.
        activity.runOnUiThread(ConfigSuccessRunnable(this, resp))
    }
}
