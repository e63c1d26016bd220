/*
 * Keeps the signed-in user's session values as mutable strings on the Application object, which is
 * shared across the whole process. Screens reach them by casting activity.application, and
 * clearGlobalUser blanks the fields it lists.
 */
package com.valnovia.a360daycareteacherapp

import android.app.Application

class GlobalVariableClass : Application() {
    // global user variables
    var userToken: String = ""
    var dayCareCode: String = ""
    var userImage: String = ""
    var userName: String = ""
    var userJobTitle: String = ""
    var userEmail: String = ""
    var userKey: String = ""
    var userMobile: String = ""

    fun clearGlobalUser() {
        userToken = ""
        dayCareCode = ""
        userImage = ""
        userJobTitle = ""
        userEmail = ""
        userKey = ""
        userMobile = ""
    }

}
