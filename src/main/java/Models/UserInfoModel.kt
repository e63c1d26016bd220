/*
 * Carries one user's profile, contact, login, token and daycare fields as nullable mutable
 * properties, with no behaviour of its own.
 */
package Models

class UserInfoModel(
    var userId: Int?,
    var userName: String?,
    var userKey: String?,
    var userEmail: String?,
    var userMobile: String?,
    var userLanguage: String?,
    var userImage: String?,
    var userLastIP: String?,
    var userLastLoginAt: String?,
    var userPushToken: String?,
    var userCreatAt: String?,
    var userJobTitle: String?,
    var userToken: String?,
    var daycareCode: String?,
    var adminSupportEmail: String?
) {
}
