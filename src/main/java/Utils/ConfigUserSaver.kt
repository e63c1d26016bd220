package Utils

import Models.UserInfoModel
import org.jetbrains.anko.AnkoAsyncContext

class ConfigUserSaver(private val configDataSuccess: ConfigDataSuccess,
                      private val userData: UserInfoModel
): (AnkoAsyncContext<UtilsClass>) -> Unit {

  /**
   * Writes the user to the database first, then copies fields into globals. A missing image or
   * job title is copied as empty; every other field must be non-null, or it throws.
   */
  override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
    configDataSuccess.db.updateUser(userData)

    configDataSuccess.globalVariableClass.apply {
      dayCareCode = userData.daycareCode!!
      userToken = userData.userToken!!
      userImage = userData.userImage ?: ""
      userName = userData.userName!!
      userJobTitle = userData.userJobTitle ?: ""
      userEmail = userData.userEmail!!
      userKey = userData.userKey!!
      userMobile = userData.userMobile!!
    }
  }

}
