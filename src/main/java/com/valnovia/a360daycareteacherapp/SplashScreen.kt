/*
 * Decides the first screen after the logo delay: it reads the stored user from a Room database on
 * a background thread and, 4000 ms later, opens HomeScreen if that user has a nonzero id and an
 * email, otherwise LoginActivity. Before opening HomeScreen it copies the user's saved fields into
 * the GlobalVariableClass application object, and on every path it forwards the launch intent's id
 * and type extras to the next screen.
 */
package com.valnovia.a360daycareteacherapp

import Models.AppDatabase
import Models.UserInfoInterface
import Models.UserInfoModel
import Utils.LogFileClass
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import org.jetbrains.anko.doAsync

class SplashScreen : AppCompatActivity() {

    private lateinit var db: UserInfoInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)
        // The query runs inside doAsync because Room, by default, rejects queries on the main
        // thread. The delayed block later reads whatever user holds when it runs, and while it is
        // still null the login branch is taken.
        db = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "user_info").build().userDao()
        var user: UserInfoModel? = null
        doAsync {
            user = db.getUser()

        }

        //Remove log file content first
        LogFileClass(this).purgeLogFile()
        // Extras are captured now so the delayed block can forward them. A missing id or type key
        // is sent as the string "null", since toString() on null gives that.
        val data = intent?.extras
        
        Handler().postDelayed({
            if(user?.userId != null && user?.userId != 0 ) {
                if(!user?.userEmail.isNullOrEmpty()) {

                    val globalApplication = (application as GlobalVariableClass)
                    globalApplication.userToken = user!!.userToken!!
                    globalApplication.dayCareCode = user!!.daycareCode!!
                    globalApplication.userImage = user!!.userImage!!
                    globalApplication.userName = user!!.userName!!
                    globalApplication.userJobTitle = user!!.userJobTitle!!
                    globalApplication.userEmail = user!!.userEmail!!
                    globalApplication.userKey = user!!.userKey!!
                    globalApplication.userMobile = user!!.userMobile!!

                    val intent = Intent(this@SplashScreen, HomeScreen::class.java)
                    if(data != null) {
                        intent.putExtra("id", data["id"].toString())
                        intent.putExtra("type", data["type"].toString())
                    }
                    startActivity(intent)
                    finish()
                } else {
                    val intent = Intent(this@SplashScreen, LoginActivity::class.java)
                    if(data != null) {
                        intent.putExtra("id", data["id"].toString())
                        intent.putExtra("type", data["type"].toString())
                    }
                    startActivity(intent)
                    finish()
                }
            } else {
                val intent = Intent(this@SplashScreen, LoginActivity::class.java)
                if(data != null) {
                    intent.putExtra("id", data["id"].toString())
                    intent.putExtra("type", data["type"].toString())
                }
                startActivity(intent)
                finish()
            }


        }, 4000) // 1000 = 1sec to show logo of app
    }
}
