/*
 * Appends INFO and ERROR entries to one text log on external storage and can email that log
 * together with device and app details. init creates the app_name and Logs folders, and getLogFile
 * always points at _logs.txt inside them. info and error append a writeMessage entry, and
 * purgeLogFile deletes the file once its last write is a day or more old. sendEmail attaches the
 * same file through a FileProvider and fills the body from getAppInfo, which needs the context to
 * be an AppCompatActivity to read the screen size.
 */
package Utils

import Models.UserInfoModel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.Display

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.valnovia.a360daycareteacherapp.R as AppR
import com.wang.avi.R

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs
import kotlin.math.roundToInt

import org.json.JSONObject

class LogFileClass(private val context: Context?) {

    /**
     * Set once in init; every log path is built from it.
     */
    private var mainLogFolder: File

    init {
        // Made one level at a time because mkdir does not create missing parent folders.
        var mainFolder = File(Environment.getExternalStorageDirectory().toString() + "/" + context?.getString(R.string.app_name))
        if (!mainFolder.exists())
            mainFolder.mkdir()
        mainLogFolder = File(mainFolder.absolutePath + "/" + "Logs")

        if (!mainLogFolder.exists())
            mainLogFolder.mkdir()
    }

    fun getLogFile() : File {
        return File(mainLogFolder.absolutePath + "/" + "_logs" + ".txt")
    }

    fun info(msg: Any){
        try {
            // true opens in append mode, so entries pile up until purgeLogFile deletes the file;
            // use closes the stream even if write throws.
            FileOutputStream(getLogFile(),true).use { stream ->
                val text = writeMessage("INFO", msg)
                stream.write(text.toByteArray())
            }
        } catch (e: Exception) {
            // Logging failures are ignored
        }
    }

    fun error(msg: Any){
        try {
            // Same as info except for the tag, and a failed write is printed instead of dropped
            // silently.
            FileOutputStream(getLogFile(), true).use { stream ->
                val text = writeMessage("ERROR", msg)
                stream.write(text.toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun purgeLogFile() {
        try {
            val LOG_FILE: File = getLogFile()

            if (!LOG_FILE.exists()) {
                return
            }
            val LOG_FILE_MODIFIED_DATE = Date(LOG_FILE.lastModified())
            val CURRENT_DATE = Date()
            // The sign does not matter because abs is taken below, and integer division truncates.
            // A file last written 36 hours ago gives 129,600,000 / 86,400,000 = 1 and is deleted,
            // while 20 hours gives 0 and the file is kept.
            val difference = LOG_FILE_MODIFIED_DATE.time.toDouble() - CURRENT_DATE.time.toDouble()

            var daysDifference = 0
            try {
                daysDifference = (abs(difference).roundToInt()) / (24 * 60 * 60 * 1000)
                // Delete the log file once it is at least one day old
                if (daysDifference >= 1) {
                    LOG_FILE.delete()
                }
            } catch (e: Exception) {

            }
        } catch (e: Exception) {
        }
    }

    fun getAppInfo(): String {
        var dataToReturn: String = ""
        dataToReturn += "\n\n\n\n"
        dataToReturn += " A: Device Specs\n"
        dataToReturn += "${getDeviceSpecs()} "

        dataToReturn += "\n B: App Specs "
        // The version name is read from the package manager for this app's own package.
        dataToReturn += "\n    1-App Version: ${context?.getPackageManager()?.getPackageInfo(context?.getPackageName()!!, 0)?.versionName}"
        return dataToReturn
    }

    fun getDeviceSpecs(): String {
        // Throws ClassCastException unless context is an AppCompatActivity.
        var windowManager = (context as AppCompatActivity).windowManager
        var display: Display = windowManager.defaultDisplay
        var size: Point = Point()
        // getSize fills size with the display width and height in pixels.
        display.getSize(size)
        var dataToReturn: String = ""
        dataToReturn += "    1-OS Name: ${Build.VERSION_CODES::class.java.getFields()[android.os.Build.VERSION.SDK_INT].getName()} "
        dataToReturn += "\n    2-Platform Name: Android "
        dataToReturn += "\n    3-Platform Version: ${android.os.Build.VERSION.SDK_INT} "
        dataToReturn += "\n    4-Platform Modal: ${android.os.Build.MODEL} "
        dataToReturn += "\n    5-Resolution (WxH): ${size.x} x ${size.y} \n"
        return dataToReturn
    }

    fun sendEmail(email: Array<String> = arrayOf("support@vendor.example"), text: String  = getAppInfo(),subject: String = "", fileToAttach: File = getLogFile(), userInfoModel: UserInfoModel? = null) {

        // The mailto SENDTO intent is used only to query apps that handle email; the action is
        // changed after matching below.
        val uri = Uri.fromParts("mailto", "", null)
        val emailIntent = Intent(Intent.ACTION_SENDTO, uri)

        emailIntent.putExtra(Intent.EXTRA_EMAIL, email)
        emailIntent.putExtra(Intent.EXTRA_TEXT, text)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,getSubject(subject,userInfoModel))

        try {
            // If the provider cannot map the file, the exception is printed and the email goes out
            // without an attachment.
            val contentUri = FileProvider.getUriForFile(context!!,"com.valnovia.app4DaycareTeacherApp.fileprovider",fileToAttach)
            emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
        }
        catch (e:Exception){
            e.printStackTrace()
        }

        val pm = context!!.packageManager
        val matches = pm.queryIntentActivities(emailIntent, 0)
        // When no app answers mailto, only an alert dialog is shown and nothing is sent.
        if (matches.size == 0) {
            MaterialDialog(context!!).show {
                cornerRadius(10f)
                title(AppR.string.alert)
                message(AppR.string.nomailservice)
                positiveButton(AppR.string.ok)
            }
        } else {
            val best = matches[0]

            val packagename = best.activityInfo.packageName
            val classname = best.activityInfo.name

            // Switches to SEND, which carries the EXTRA_STREAM attachment, while the component
            // pins the intent to the first mail app found, so the chooser targets that app.
            emailIntent.action = Intent.ACTION_SEND
            emailIntent.component = ComponentName(packagename, classname)

            ContextCompat.startActivity(context!!,
                Intent.createChooser(
                    emailIntent,
                    context?.getString(AppR.string.pickEmailProvider)
                ),null
            )
        }
    }

    fun writeMessage(type: String, msg: Any): String{
        val dateFormat = SimpleDateFormat("yyyy-MM-dd_hh-mm-ss.SSS", Locale.getDefault())
        dateFormat.setTimeZone(TimeZone.getDefault())
        val date = Calendar.getInstance()
        // Each entry starts with two newlines and a bracketed tag and Date.toString() time, then
        // the message; a JSONObject and any other value both end up as their toString().
        return "\n\n[$type ${date.time}] ${if(msg is JSONObject) msg.toString()else msg}"
    }

    private fun getSubject(msg: String, userInfoModel: UserInfoModel?): String {
        var dataToReturn: String = msg
        // The literal "empty" forces a blank subject. Otherwise a user model replaces msg with the
        // app name, user name and current milliseconds, and without one msg passes through
        // unchanged.
        if(msg == "empty"){
            dataToReturn = ""
        } else if(userInfoModel!=null){
            dataToReturn = "${context?.getString(R.string.app_name)}: Feedback- ${userInfoModel.userName}-${System.currentTimeMillis()}"
        }
        return dataToReturn
    }
}
