/*
 * Handles teacher sign-in: it reads the username and password, sends them with the stored push
 * token to the login endpoint, and acts on the JSON reply. A reply whose mobile_version is not in
 * BuildConfig.apiVersionMap leads to the update dialog. A user type other than admin or teacher
 * leads to a dialog pointing to another app. Any other reply is saved through the Room DAO, copied
 * into GlobalVariableClass, and followed by a switch to HomeScreen. The isShowDialog flag is read
 * in onCreate and checked before any request, so a flagged launch can only show the update dialog.
 */
package com.valnovia.a360daycareteacherapp

import Models.AppDatabase
import Models.UserInfoInterface
import Models.UserInfoModel
import Utils.LogFileClass
import Utils.UtilsClass
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Room DAO built in onCreate; performLogin uses it, so the activity must be created before a
     * login runs.
     */
    private lateinit var db: UserInfoInterface
    /**
     * When true, the update prompt replaces every login attempt, including a press of Done on the
     * keyboard.
     */
    private var isShowDialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        isShowDialog = this.intent.getBooleanExtra("isShowDialog", false)

        //For SQLite
        val roomDb = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "user_info"
        ).build()
        // The database is named user_info and is built again on each onCreate.
        db = roomDb.userDao()

        // Taps on the background, logo and card hide the keyboard and take focus off both fields.
        loginMainLayout.setOnClickListener {
            clearFocus() // clear focus of edit text
        }
        loginLogoImage.setOnClickListener {
            clearFocus() // clear focus of edit text
        }
        loginFieldsCardView.setOnClickListener {
            clearFocus() // clear focus of edit text
        }

        loginButton.setOnClickListener { performLogin() }
        // clearFocus runs for every editor action, but only IME_ACTION_DONE starts a login;
        // returning true marks the action as handled.
        password.editText?.setOnEditorActionListener { v, actionId, event ->
            clearFocus() // clear focus of edit text
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                performLogin()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // The timestamp makes each support subject unique, for example "<app name>:
        // Log-1700000000000".
        contactSupport.setOnClickListener {
            LogFileClass(this@LoginActivity)
                .sendEmail(subject = getString(R.string.app_name) + ": Log-" + System.currentTimeMillis())
        }
        forgetPassword.setOnClickListener {
            startActivity(
                Intent(
                    this@LoginActivity,
                    ForgetPasswordActivity::class.java
                )
            )
            // Called right after startActivity so the slide animation applies to this transition.
            overridePendingTransition(
                R.anim.enter_right_to_left,
                R.anim.exit_right_to_left
            )
        }
        // check Permission
        UtilsClass.requestPermissions(this@LoginActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))

        // if the mobile app needs an update, show the update dialog
        if (isShowDialog) {
            // Shown at launch as well, so the user sees the prompt before typing anything.
            showUpdateDialog()
        }
    }

    /**
     * Checks the update flag, then the input, then makes the network call; the result is handled
     * inside the success and fail callbacks.
     */
    private fun performLogin() {
        if (isShowDialog) {
            showUpdateDialog()
        } else {
            // Only emptiness is checked, so a single space counts as filled in.
            if (username.editText?.text!!.isNotEmpty() && password.editText?.text!!.isNotEmpty()) {
                // The spinner is hidden again in every path after the request: the type dialog,
                // the success path, showUpdateDialog and the fail handler.
                pb_indicator.visibility = View.VISIBLE
                val utilsClass = UtilsClass()
                // The push token comes from myPreferences under TOKEN and falls back to the
                // default given here when no token is stored.
                utilsClass.doPromise(
                    this@LoginActivity,
                    fileName = "LoginActivity",
                    url = "https://app.childcare-portal.example/api/auth/login",
                    method = "POST",
                    dataArray = arrayListOf<Pair<String, Any?>>(
                        "username" to username.editText?.text.toString(),
                        "password" to password.editText?.text.toString(),
                        "push_token" to getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString(
                            "TOKEN",
                            ""
                        )!!
                    )
                ).success {
                    // If the app version is supported
                    if (!BuildConfig.apiVersionMap.indexOf((it as JSONObject).optString("mobile_version", "")).equals(-1)) {
                        // If user type not (teacher or admin) then show dialog
                        if(it.optJSONObject("data")?.optString("type", "")?.lowercase() != "admin"
                            &&
                            it.optJSONObject("data")?.optString("type", "")?.lowercase() != "teacher") {
                            // Example: a data.type of "Parent" lowercases to "parent", which
                            // matches neither value, so this dialog appears; a reply without a
                            // data object also lands here, because the null type differs from both
                            // strings.
                            runOnUiThread {
                                pb_indicator.visibility = View.GONE
                                MaterialDialog(this@LoginActivity).show {
                                    cornerRadius(10f)
                                    title(R.string.alert)
                                    message(R.string.parenAppErrorMessage)
                                    positiveButton(R.string.installApp) {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=com.example.parentapp&hl=en")
                                            )
                                        )
                                    }
                                    negativeButton(R.string.cancel) {
                                        it.cancel() // close the dialog
                                    }
                                }
                            }
                        } else {
                            // Every field comes from the data object except token and tenant,
                            // which are read from the top level; a missing key takes the optX
                            // default.
                            val userInfoModel = UserInfoModel(
                                it.optJSONObject("data")?.optInt("id", 0),
                                it.optJSONObject("data")?.optString("name", ""),
                                it.optJSONObject("data")?.optString("username", ""),
                                it.optJSONObject("data")?.optString("email", ""),
                                it.optJSONObject("data")?.optString("mobile", ""),
                                it.optJSONObject("data")?.optString("language", ""),
                                it.optJSONObject("data")?.optString("image", ""),
                                it.optJSONObject("data")?.optString("last_ip", ""),
                                it.optJSONObject("data")?.optString(
                                    "last_logged_in_at",
                                    ""
                                ),
                                it.optJSONObject("data")?.optString("push_token", ""),
                                it.optJSONObject("data")?.optString("created_at", ""),
                                it.optJSONObject("data")?.optString("job_title", ""),
                                it.optString("token", ""),
                                it.optString("tenant", ""),
                                ""
                            )
                            // The stored user row is deleted and then written again from this
                            // reply.
                            db.delete(userInfoModel)
                            db.insertUser(userInfoModel)

                            // The same session values are also kept on the application object so
                            // they can be read without a database query.
                            val globalVariable = application as GlobalVariableClass
                            globalVariable.userToken = userInfoModel.userToken!!
                            globalVariable.dayCareCode = userInfoModel.daycareCode!!
                            globalVariable.userImage = userInfoModel.userImage!!
                            globalVariable.userName = userInfoModel.userName!!
                            globalVariable.userJobTitle = userInfoModel.userJobTitle!!
                            globalVariable.userEmail = userInfoModel.userEmail!!
                            globalVariable.userKey = userInfoModel.userKey!!
                            globalVariable.userMobile = userInfoModel.userMobile!!

                            runOnUiThread {
                                pb_indicator.visibility = View.GONE
                            }

                            // Start HomeScreen
                            val intent =
                                Intent(this@LoginActivity, HomeScreen::class.java)
                            // The id and type extras are passed on only when type is present and
                            // not empty; for example, type "" starts HomeScreen with no extras.
                            if (this@LoginActivity.intent.getStringExtra("type") != null) {
                                if (this@LoginActivity.intent.getStringExtra("type")
                                        ?.isNotEmpty()!!
                                ) {
                                    intent.putExtra(
                                        "id",
                                        this@LoginActivity.intent.getStringExtra("id")
                                    )
                                    intent.putExtra(
                                        "type",
                                        this@LoginActivity.intent.getStringExtra("type")
                                    )

                                }
                            }
                            startActivity(intent)
                            overridePendingTransition(
                                R.anim.enter_right_to_left,
                                R.anim.exit_right_to_left
                            )
                            // Finishing removes the login screen from the back stack.
                            finish()
                        }
                    } else {
                        // Show update dialog
                        showUpdateDialog()
                    }
                }.fail { error ->
                    runOnUiThread {
                        // The failure dialog is shown through doAsync after the spinner is hidden
                        // on the UI thread.
                        pb_indicator.visibility = View.GONE
                        doAsync {
                            UtilsClass.showErrorDialog(error, this@LoginActivity)
                        }
                    }
                }
            } else {
                // Shown when either field is empty; no request is sent and the spinner stays
                // hidden.
                MaterialDialog(this).show {
                    cornerRadius(10f)
                    title(R.string.alert)
                    message(R.string.fillRequiredFields)
                    positiveButton(R.string.ok)
                }
            }
        }
    }

    /**
     * Hides the soft keyboard of whichever view has focus, then takes focus off both text fields.
     */
    private fun clearFocus() {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        username.editText?.clearFocus()
        password.editText?.clearFocus()
    }

    /**
     * Wrapped in runOnUiThread so it can be called from onCreate, from performLogin and from the
     * request's success callback alike.
     */
    fun showUpdateDialog() {
        runOnUiThread {
            pb_indicator.visibility = View.GONE
            MaterialDialog(this@LoginActivity).show {
                cornerRadius(10f)
                title(R.string.alert)
                message(R.string.updateYourMobileApp)
                positiveButton(R.string.update) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.teacherapp&hl=en")
                        )
                    )
                }
                // Cancel only closes the dialog, and the next login attempt shows it again while
                // isShowDialog is true.
                negativeButton(R.string.cancel)
            }
        }
    }
}
