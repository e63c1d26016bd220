/*
 * Shared helpers for an Android teacher app. They cover request logging, user-facing error
 * reporting, runtime permission requests, image rotation and downscaling, small UI widgets, and
 * HTTP calls wrapped in Kovenant promises. Network methods build a Fuel request with a token
 * header. They hand a deferred, the url and fileName to a result handler object and return that
 * deferred's promise. Companion methods need no instance. showDateDialog and onSetValue use the
 * context passed to the constructor, so they need an instance built with an activity. On the
 * fragment permission path, pending state lives in HashSet and ArrayList arguments that the caller
 * supplies, not in this class.
 */
package Utils

import Models.StudentsModel
import Models.UserInfoInterface
import Models.UserInfoModel
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.text.Html
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.anthonycr.grant.PermissionsManager
import com.anthonycr.grant.PermissionsResultAction
import com.balysv.materialripple.MaterialRippleLayout
import com.fenchtose.tooltip.Tooltip
import com.fenchtose.tooltip.TooltipAnimation
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.valnovia.a360daycareteacherapp.GlobalVariableClass
import com.valnovia.a360daycareteacherapp.R
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.regex.Pattern
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray
import org.json.JSONObject

/**
 * context is optional so an instance can be made without one, as getConfigData does;
 * showDateDialog force-unwraps it and onSetValue hands it to Toast.
 */
class UtilsClass(val context: FragmentActivity? = null) {
    companion object {
        // A Fuel response body is read by one thread at a time: the background error log and
        // showErrorDialog both read it.
        @Synchronized
        fun writeLogs(
            context: Context?,
            url: String,
            fileName: String,
            response: Response? = null,
            isError: Boolean = false,
            postData: Any? = null,
            exception: Exception? = null
        ) {
            // A new LogFileClass is made on every call with the given context; each branch writes
            // a block opened and closed by matching header lines, so one request's entries stay
            // together.
            val lfc = LogFileClass(context)
            // Branch priority: isError wins even when an exception is also passed, exception is
            // used only when isError is false, and otherwise the call is logged at info level with
            // just url, fileName and status.
            if (isError) {
                lfc.error("======> Response Error ${url}")
                lfc.error("======> File Name ${fileName}")
                if (postData != null) {
                    lfc.error("===> Post Data <===")
                    lfc.error(postData.toString())
                    lfc.error("===> Post Data <===")
                }
                lfc.error("Status : ${response?.statusCode}")
                // With a null response this comparison is null != "", which is true, so the line
                // is still written and shows null.
                if (response?.responseMessage != "")
                    lfc.error("Error Received : ${response?.responseMessage}")
                lfc.error("Full Response : ${response}")
                lfc.error("======> Response Error ${url}")
            } else if (exception != null) {
                // An empty url means there is no request to describe, so only the exception
                // message is logged.
                if (url.isNotEmpty()) {
                    lfc.error("======> Exception ${url}")
                    lfc.error("======> File Name ${fileName}")
                    if (postData != null) {
                        lfc.error("===> Post Data <===")
                        lfc.error(postData.toString())
                        lfc.error("===> Post Data <===")
                    }
                    lfc.error("Status : ${response?.statusCode}")
                    if (response?.responseMessage != "")
                        lfc.error("Error Received : ${response?.responseMessage}")
                    lfc.error("Full Response : ${response}")
                    lfc.error("Exception Message : ${exception.message}")
                    lfc.error("======> Exception ${url}")
                } else {
                    lfc.error("Exception Message : ${exception.message}")
                }
            } else {
                lfc.info("======> Response Success ${url}")
                lfc.info("======> File Name ${fileName}")
                lfc.info("Status : ${ response?.statusCode }")
                lfc.info("======> Response Success ${url}")
            }
        }

        /**
         * Activity-level variant that goes through the Grant library's PermissionsManager
         * singleton; results come back through a RequestPermissionsAction built from onSuccess and
         * onDenied, both defaulting to no-op objects.
         */
        fun requestPermissions(
            activity: AppCompatActivity,
            listOfPermissions: Array<String>,
            onSuccess: () -> Unit = RequestPermissionsSuccessNoOp,
            onDenied: () -> Unit = RequestPermissionsDeniedNoOp
        ) {
            PermissionsManager.getInstance()
                .requestPermissionsIfNecessaryForResult(
                    activity,
                    listOfPermissions,
                    RequestPermissionsAction(onSuccess, onDenied)
                )
        }

        /**
         * Turns a failed Response into user feedback by status: 401 goes to
         * ShowErrorDialogRunnable, -1 to ShowErrorConnectionRunnable, and any other status is
         * shown from its JSON body. dataSize 0 marks an empty screen, in which case prlEmptystate
         * is also switched to its error state with the pull-to-refresh text; the default of 1
         * leaves it alone.
         */
        @Synchronized
        fun showErrorDialog(
            res: Response,
            context: Activity,
            prlEmptystate: ProgressConstraintLayout? = null,
            dataSize: Int? = 1
        ) {
            // Anything thrown while reading or parsing the body ends in the generic errorOccurred
            // toast without touching prlEmptystate. One example is a body that is not JSON, which
            // makes JSONObject throw.
            try {
                var message = ""
                if (res.statusCode == 401) {
                    context.runOnUiThread(ShowErrorDialogRunnable(dataSize, res, prlEmptystate, context))
                } else if (res.statusCode != -1) {
                    // A body with a top-level message key is shown as one long toast; the body is
                    // decoded as UTF-8 and parsed anew for each use.
                    if (!res.body().isEmpty() && JSONObject(res.body().toByteArray().toString(charset("UTF-8"))).has(
                            "message"
                        )
                    ) {
                        // UI work is posted with runOnUiThread, so the caller may be on any
                        // thread. The message is read here, under the lock, not later on the UI thread.
                        val serverMessage = JSONObject(res.body().toByteArray().toString(charset("UTF-8"))).getString("message")
                        context.runOnUiThread {
                            context.showLongToast(serverMessage)
                            if (dataSize == 0)
                                prlEmptystate?.showError(context.resources.getString(R.string.pullToRefresh))
                        }
                    } else {
                        // Without a message key, every key becomes its own line in the order
                        // keys() yields them. Example: {"other.email":"taken","name":"required"}
                        // gives "- email:  taken" then "- required". Values are read with
                        // optString, so non-string values appear as their string form.
                        if (!res.body().isEmpty()) {
                            val json =
                                JSONObject(res.body().toByteArray().toString(charset("UTF-8")))
                            json.keys().forEach {
                                // keys like "other.<field>" are listed with their field name
                                if (it.indexOf("other") != -1) {
                                    // A key that contains "other" but no dot leaves index 1 out of
                                    // range; the exception is caught below and the generic error
                                    // toast is shown instead.
                                    val other = it.split(".")[1]
                                    message =
                                        if (message.isEmpty())
                                            "- $other:  ${json.optString(it, "")}"
                                        else
                                            "$message\n- $other: ${json.optString(it, "")}"
                                } else {
                                    // Plain keys contribute only their value; the key name itself
                                    // is not shown.
                                    message = if (message.isEmpty())
                                        "- ${json.optString(it, "")}"
                                    else
                                        "$message\n- ${json.optString(it, "")}"
                                }
                            }
                            context.runOnUiThread(ShowErrorMessageRunnable(context, message))
                        } else {
                            // An error status with an empty body still gets feedback, the generic
                            // error toast.
                            context.runOnUiThread {
                                context.showLongToast(context.resources.getString(R.string.errorOccurred))
                                if (dataSize == 0)
                                    prlEmptystate?.showError(context.resources.getString(R.string.pullToRefresh))
                            }
                        }
                    }
                } else {
                    context.runOnUiThread(ShowErrorConnectionRunnable(dataSize, prlEmptystate, context))
                }
            } catch (e: Exception) {
                context.runOnUiThread {
                    context.showLongToast(context.resources.getString(R.string.errorOccurred))
                }
            }
        }

        /**
         * Any value other than "male" in some letter case, null included, gives the female image.
         */
        fun getChildDefaultImage(gender: String?): Int =
            if (gender?.toLowerCase(Locale.ROOT) == "male") R.drawable.default_male else R.drawable.default_female

        /**
         * Only these three exact, case-sensitive labels match; for any other value or null,
         * callBack is never invoked and the caller's image is not changed by this call.
         */
        fun getTaskTypeImage(taskType: String?, callBack: (Int) -> Unit) {
            when (taskType) {
                "To Do" -> callBack(R.drawable.to_do)
                "Call" -> callBack(R.drawable.task_phone)
                "Research" -> callBack(R.drawable.research)
            }
        }

        /**
         * callBack receives a drawable and a hex colour string; an unmatched or null priority
         * produces no call at all.
         */
        fun getTaskPriorityImage(taskPriority: String?, callBack: (Int, String) -> Unit) {
            when (taskPriority) {
                "Low" -> callBack(R.drawable.priority_low, "#00a651")
                "Medium" -> callBack(R.drawable.priority_med, "#dd7c26")
                "High" -> callBack(R.drawable.priority_high, "#dd3b26")
            }
        }

        /**
         * The description is put into a freshly inflated tool_tip_layout, and the tooltip is
         * attached to rootView pointing at anchorView; animation, auto-adjust and tip shape
         * default to the values in the signature.
         */
        fun showToolTip(
            context: Context,
            description: String,
            anchorView: View,
            rootView: ViewGroup,
            tooltipAnimation: TooltipAnimation = TooltipAnimation(TooltipAnimation.SCALE_AND_FADE, 600, false),
            autoAdjustable: Boolean = true,
            tooltip: Tooltip.Tip = Tooltip.Tip(100, -2, Color.parseColor("#5C77C5"), 10)
        ) {
            // Inflated with no parent, so the layout root's own layout parameters are not applied.
            val tooltipView = LayoutInflater.from(context).inflate(R.layout.tool_tip_layout, null)
            tooltipView.findViewById<TextView>(R.id.tv_toolTip).text = description
            Tooltip.Builder(context).anchor(anchorView).content(tooltipView).into(rootView)
                .withTip(tooltip).autoAdjust(autoAdjustable)
                .animate(tooltipAnimation).show()
        }

        /**
         * The text is converted and trimmed only when a tag-like <...> is found. Otherwise it
         * comes back unchanged, so entities such as &amp; stay as written.
         */
        fun stripHtml(html: String): String {
            var result = html
            // The pattern matches < followed by quoted runs or characters other than quotes and >,
            // then >. A > inside a quoted attribute value therefore does not end the tag early.
            // Example: "<b>Hi</b> &amp;" becomes "Hi &".
            if (Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>").matcher(html).find()) {
                // FROM_HTML_MODE_LEGACY is used on API 24 and above and the older one-argument
                // form below that; both results are trimmed of surrounding whitespace such as
                // trailing newlines.
                result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()
                } else {
                    Html.fromHtml(html).toString().trim()
                }
            }
            return result
        }

        /**
         * Fragment variant: onSuccess and onDenied are wrapped in a
         * RequestPermissionsFragmentAction, and the request code and pending collections are
         * passed through unchanged.
         */
        fun requestPermissions(
            activity: AppCompatActivity,
            listOfPermissions: Array<String>,
            onSuccess: () -> Unit = RequestPermissionsSuccessNoOp,
            onDenied: () -> Unit = RequestPermissionsDeniedNoOp,
            requestCodePermission: Int,
            mPendingRequests: HashSet<String>? = HashSet(1),
            mPendingActions: ArrayList<PermissionsResultAction>? = ArrayList(1),
            fragment: Fragment
        ) {
            // The request goes through fragment, so the result arrives in that fragment's
            // onRequestPermissionsResult with requestCode. The default HashSet and ArrayList are
            // new on each call, so a repeated request is skipped only when the caller passes the
            // same collections every time.
            requestPermissionsIfNecessaryForResult(
                activity,
                listOfPermissions,
                RequestPermissionsFragmentAction(onSuccess, onDenied),
                requestCodePermission,
                mPendingRequests,
                mPendingActions,
                fragment
            )
        }

        /**
         * Reports each permission to action and asks the fragment only for those not yet granted
         * and not already pending. A null activity returns before action is registered, so no
         * callback fires. Example: for [CAMERA, RECORD_AUDIO] with only CAMERA granted and nothing
         * pending, action gets CAMERA as granted at once, then RECORD_AUDIO is added to
         * mPendingRequests and requested with requestCode.
         */
        @Synchronized
        fun requestPermissionsIfNecessaryForResult(
            activityPermission: Activity?,
            permissions: Array<String>,
            action: PermissionsResultAction?,
            requestCode: Int,
            mPendingRequests: HashSet<String>? = HashSet(1),
            mPendingActions: ArrayList<PermissionsResultAction>? = ArrayList(1),
            fragment: Fragment
        ) {
            if (null == activityPermission) {
                return
            }
            // The action is registered before any result is delivered, so the immediate onResult
            // calls below reach an action that already knows the full permission list.
            addPendingAction(permissions, action, mPendingActions)

            // Before Android 6.0 there is no runtime prompt, so each permission's current state is
            // reported directly and nothing is requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                var index = 0
                val length = permissions.size
                while (index < length) {
                    val permission = permissions[index]
                    if (null != action) {
                        if (ActivityCompat.checkSelfPermission(
                                activityPermission,
                                permission
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            action.onResult(permission, PackageManager.PERMISSION_DENIED)
                        } else {
                            action.onResult(permission, PackageManager.PERMISSION_GRANTED)
                        }
                    }
                    ++index
                }
                return
            }

            val permissionsToRequest = ArrayList<String>(1)

            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        activityPermission,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // A permission already in mPendingRequests is skipped so it is not asked for
                    // twice; mPendingRequests must be non-null whenever any permission is missing,
                    // or the !! throws.
                    if (mPendingRequests!!.contains(permission)) {
                        continue
                    }

                    permissionsToRequest.add(permission)
                } else {
                    action?.onResult(permission, PackageManager.PERMISSION_GRANTED)
                }
            }

            if (permissionsToRequest.isNotEmpty()) {
                val permissionsToRequestArray = permissionsToRequest.toTypedArray()
                // This method never removes these entries, so later calls given the same set keep
                // skipping these permissions until the set's owner clears them.
                mPendingRequests!!.addAll(permissionsToRequest)
                fragment.requestPermissions(
                    permissionsToRequestArray,
                    requestCode
                )
            }
        }

        @Synchronized
        private fun addPendingAction(
            permissions: Array<String>,
            action: PermissionsResultAction?,
            mPendingActions: ArrayList<PermissionsResultAction>? = ArrayList(1)
        ) {
            // A null action has nothing to register; otherwise it is told the requested
            // permissions and appended to mPendingActions, which must then be non-null.
            if (null == action) return

            action.registerPermissions(permissions)
            mPendingActions!!.add(action)
        }

        /**
         * Overwrites the image at path with a rotated copy scaled to 30% on each side. Example: a
         * 4000x3000 photo with rotation 90 becomes 3000x4000, then 900x1200. A null rotation,
         * which getRotation returns for normal or unhandled orientations, or a file that cannot be
         * decoded throws before the output is opened. That exception is printed here and the file
         * stays as it was.
         */
        fun reSaveBitmap(path: String, rotation: Int?) {
            try {
                val imageBitmap = BitmapFactory.decodeFile(path)
                val rotatedImage = checkRotationFromCamera(imageBitmap, rotation)
                val scaledImage: Bitmap = Bitmap.createScaledBitmap(
                    rotatedImage, (rotatedImage!!.width * 0.3f).toInt(),
                    (rotatedImage.height * 0.3f).toInt(), false
                )
                // Opening FileOutputStream on the same path truncates the original before compress
                // writes; quality 100 keeps JPEG loss low, so the size reduction comes from the
                // scaling.
                val file = FileOutputStream(path)
                scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, file)
                file.flush()
                file.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Both rotation and img are force-unwrapped, so null in either throws a
         * NullPointerException that reSaveBitmap's catch absorbs; the final true enables filtering
         * while the matrix rotates.
         */
        private fun checkRotationFromCamera(img: Bitmap?, rotation: Int?): Bitmap? {
            val matrix = Matrix()
            matrix.postRotate(rotation!!.toFloat())
            return Bitmap.createBitmap(img!!, 0, 0, img.width, img.height, matrix, true)
        }

        /**
         * Reads the EXIF orientation tag, treating a missing tag as normal, and turns only the
         * three plain rotations into degrees. Normal, mirrored and transposed orientations, and
         * any read error, give null.
         */
        fun getRotation(imagePath: String): Int? {
            try {
                val imageFile = File(imagePath)
                val exifInterface = ExifInterface(imageFile.absolutePath)
                val orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        return 90
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        return 180
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        return 270
                    }
                    ExifInterface.ORIENTATION_NORMAL -> {
                        return null
                    }
                    else -> {
                        return null
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * The context must be an AppCompatActivity or the cast throws ClassCastException; the
         * result is the default display's width in pixels.
         */
        fun getScreenWidthFragment(context: Context): Int {
            val metrics = DisplayMetrics()
            (context as AppCompatActivity).windowManager.defaultDisplay.getMetrics(metrics)
            return metrics.widthPixels
        }

        /**
         * Number of columns that fit across the screen when each item is viewWidth dp wide,
         * rounded down. Example: 1080 px at density 3.0 with the default 170 gives 1080 / 510 =
         * 2.11, so 2.
         */
        fun getColumnNumber(activity: Context, viewWidth: Int = 170): Int {
            return (getScreenWidthFragment(activity as AppCompatActivity) / (viewWidth * activity.resources.displayMetrics.density)).toInt()
        }
    }

    /**
     * Needs the constructor's context; the dialog is shown first, then a start and an end
     * DateTimeField are added in that order to searchByDateCustomLayout.
     */
    fun showDateDialog(
        onSuccess: (String, String) -> Unit
    ) {
        val context = context!!
        val dialog = MaterialDialog(context).cornerRadius(10f)
            .title(R.string.dateFilter)
            .customView(R.layout.search_by_date_dialog_layout)
        dialog.show()
        val startDate = DateTimeField(context, context.getString(R.string.startDate))
        val endDate = DateTimeField(context, context.getString(R.string.endDate))
        dialog.getCustomView().findViewById<LinearLayout>(R.id.searchByDateCustomLayout)
            .addView(startDate.field)
        dialog.getCustomView().findViewById<LinearLayout>(R.id.searchByDateCustomLayout)
            .addView(endDate.field)
        // The ripple wrapper and the submit button each get a listener built from this instance,
        // the same two fields, the dialog and onSuccess.
        dialog.getCustomView().findViewById<MaterialRippleLayout>(R.id.mp_submitButton)
            .setOnClickListener(DateDialogSubmitRippleClickListener(this, startDate, endDate, dialog, onSuccess))

        dialog.getCustomView().findViewById<Button>(com.valnovia.app4DaycareTeacherApp.R.id.submitButton)
            .setOnClickListener(DateDialogSubmitButtonClickListener(this, startDate, endDate, dialog, onSuccess))
    }

    /**
     * Checks the two date strings before closing the dialog and passing them to onSuccess. With
     * both filled, end must sort strictly after start by String.compareTo, so equal values are
     * rejected. That check follows date order only for formats that sort like dates, such as
     * fixed-width year first. With exactly one filled, both are passed as they are. With neither
     * filled, a required-field toast shows and the dialog stays open.
     */
    fun onSetValue(
        startDate: String,
        endDate: String,
        dialog: MaterialDialog,
        onSuccess: (String, String) -> Unit
    ) {
        when {
            startDate.isNotEmpty() && endDate.isNotEmpty() -> {
                if (endDate.isNotEmpty()) {
                    if (endDate.compareTo(startDate) <= 0)
                        Toast.makeText(
                            context,
                            context?.getString(R.string.dateFilterError),
                            Toast.LENGTH_SHORT
                        ).show()
                    else {
                        dialog.cancel()
                        onSuccess(startDate, endDate)
                    }
                }
            }
            startDate.isEmpty() && endDate.isNotEmpty() || startDate.isNotEmpty() && endDate.isEmpty() -> {
                dialog.cancel()
                onSuccess(startDate, endDate)
            }
            else -> Toast.makeText(
                context,
                context?.getString(R.string.atLeastOneFieldIsRequired),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Fetches the task status options with the user's token; the deferred goes only to
     * TaskStatusesResultHandler, which is therefore where the returned promise is settled.
     */
    fun getTaskStatuses(
        activity: FragmentActivity,
        globalVariableClass: GlobalVariableClass,
        fileName: String
    ): Promise<JSONArray, Response> {
        val deferred = deferred<JSONArray, Response>()
        "https://app.school-portal.example/api/options?type=task_status"
            .httpGet()
            .header(
                "token" to globalVariableClass.userToken
            )
            .responseJson(TaskStatusesResultHandler(this, deferred, activity, "https://app.school-portal.example/api/options?type=task_status", fileName))
        return deferred.promise
    }

    fun updateStatuses(
        activity: FragmentActivity,
        statusId: Int,
        taskId: String,
        globalVariableClass: GlobalVariableClass,
        fileName: String
    ): Promise<JSONObject, Response> {
        // Posts one form field, status, to the task's change-status URL; the same parameters list
        // is also given to the handler along with url and fileName.
        val deferred = deferred<JSONObject, Response>()
        val parameters: ArrayList<Pair<String, Any?>> = ArrayList()
        parameters.add("status" to statusId)
        val url = "https://app.school-portal.example/api/teachers/tasks/change-status/${taskId}"
        url
            .httpPost(parameters)
            .header(
                "token" to globalVariableClass.userToken
            )
            .responseJson(UpdateStatusesResultHandler(this, deferred, activity, url, fileName, parameters))
        return deferred.promise
    }

    /**
     * Loads the children of group classesId through doPromise, expecting a JSON array; activity
     * must be a FragmentActivity or the cast throws. Success goes to StudentsParser with
     * isUserFullName and the callbacks, and rejection goes to StudentsResponseHandler with
     * onError.
     */
    fun getAllStudents(
        classesId: Int,
        globalVariableClass: GlobalVariableClass,
        activity: Context,
        fileName: String,
        isUserFullName: Boolean = false,
        onSuccess: (arrayList: ArrayList<StudentsModel>) -> Unit,
        onException: () -> Unit,
        onError: () -> Unit
    ) {
        doPromise(
            activity as FragmentActivity,
            mapOf(
                "token" to globalVariableClass.userToken
            ),
            fileName,
            "https://app.school-portal.example/api/teachers/children?group_id=${classesId}",
            responseType = "array"
        )
            .success(StudentsParser(isUserFullName, onSuccess, onException, activity))
            .fail(StudentsResponseHandler(this, activity, onError))
    }

    /**
     * method picks the branch; any other value leaves the returned promise never settled.
     * responseType "array" parses the body as a JSON array, "obj" as an object and "none" ignores
     * it, so it must match what the server sends. Failures reject with the raw Response after logging.
     */
    fun doPromise(
        activity: FragmentActivity,
        headers: Map<String, String> = mapOf(),
        fileName: String,
        url: String,
        method: String = "GET",
        responseType: String = "obj",
        imagePath: String = "",
        imageKeyName: String = "",
        dataArray: ArrayList<Pair<String, Any?>>? = arrayListOf(),
        dataBodyString: String = ""
    ): Promise<Any, Response> {
        val deferred = deferred<Any, Response>()
        // headers are applied exactly as given; callers add the token themselves, as
        // getAllStudents and getConfigData do.
        when (method) {
            "GET" ->
                url.httpGet()
                    .header(
                        headers
                    )
                    .responseJson(DoPromiseGetResponseHandler(this, responseType, deferred, activity, url, fileName))
            "POST" -> {
                // POST picks its encoding from the inputs. A non-empty dataArray with an imagePath
                // goes as multipart, with the file under imageKeyName; a non-empty dataArray alone
                // goes as form fields. An empty dataArray sends dataBodyString as the raw body,
                // and a null one throws at the !!.
                if (dataArray!!.isNotEmpty()) {
                    if (imagePath.isNotEmpty())
                        Fuel.upload(url, parameters = dataArray)
                            .add(
                                FileDataPart(
                                    File(imagePath),
                                    name = imageKeyName
                                )
                            )
                            .header(
                                headers
                            )
                            .responseJson(DoPromisePostUploadResponseHandler(this, responseType, deferred, activity, url, fileName))
                    else
                        url.httpPost(dataArray)
                            .header(
                                headers
                            )
                            .responseJson(DoPromisePostFormResponseHandler(this, responseType, deferred, activity, url, fileName, dataArray, dataBodyString))
                } else
                    url.httpPost()
                        .header(
                            headers
                        )
                        .body(
                            dataBodyString
                        )
                        .responseJson(DoPromisePostBodyResponseHandler(this, responseType, deferred, activity, url, fileName, dataArray, dataBodyString))
            }
            // PUT requests are sent as POST
            "PUT" -> {
                // Same three-way choice as POST, each path with its own Put handler.
                if (dataArray!!.isNotEmpty()) {
                    if (imagePath.isNotEmpty())
                        Fuel.upload(url, parameters = dataArray)
                            .add(
                                FileDataPart(
                                    File(imagePath),
                                    name = imageKeyName
                                )
                            )
                            .header(
                                headers
                            )
                            .responseJson(DoPromisePutUploadResponseHandler(this, responseType, deferred, activity, url, fileName))
                    else
                        url.httpPost(dataArray)
                            .header(
                                headers
                            )
                            .responseJson(DoPromisePutFormResponseHandler(this, responseType, deferred, activity, url, fileName, dataArray, dataBodyString))
                } else
                    url.httpPost()
                        .header(
                            headers
                        )
                        .body(
                            dataBodyString
                        )
                        .responseJson(DoPromisePutBodyResponseHandler(this, responseType, deferred, activity, url, fileName, dataArray, dataBodyString))
            }
            "DELETE" ->
                url.httpDelete()
                    .header(
                        headers
                    )
                    .responseJson(DoPromiseDeleteResponseHandler(this, responseType, deferred, activity, url, fileName))
            "UPLOAD" -> {
                // Only the file part named imageKeyName is sent; dataArray and dataBodyString are
                // ignored on this path.
                Fuel.upload(url)
                    .add(
                        FileDataPart(
                            File(imagePath),
                            name = imageKeyName
                        )
                    )
                    .header(
                        headers
                    )
                    .responseJson(DoPromiseUploadResponseHandler(this, responseType, deferred, activity, url, fileName))
            }
        }
        return deferred.promise
    }

    /**
     * Shows the child filter dialog and fetches names and ids first only when both lists are
     * empty. On the fetch path the lists and selection callbacks go to ChildrenLoadedCallback;
     * otherwise ChildFilterDialogRunnable is posted to the UI thread with the lists as given. The
     * default lists are new on each call, so the fetch is skipped only when the caller keeps its
     * own lists and passes them back.
     */
    fun getChildrenList(
        activity: FragmentActivity,
        globalVariableClass: GlobalVariableClass,
        classesId: Int,
        fileName: String,
        selectedIndices: ArrayList<Int>? = arrayListOf(),
        onItemSelected: (selectedIndices: IntArray, selectedItems: ArrayList<Int>) -> Unit = EmptyItemsSelectedCallback,
        onException: () -> Unit = NoOpAction,
        onCancelDialog: () -> Unit = NoOpCancelAction,
        childrenArray: ArrayList<String> = arrayListOf(),
        childrenIDSArray: ArrayList<Int> = arrayListOf()
    ) {
        if (childrenArray.isEmpty() && childrenIDSArray.isEmpty()) {
            // The fetch asks for full names; a failed request reaches onCancelDialog through
            // ChildrenCancelAction and a parse exception reaches onException through
            // ChildrenExceptionAction.
            getAllStudents(
                classesId,
                globalVariableClass,
                activity,
                fileName,
                true,
                onSuccess = ChildrenLoadedCallback(childrenArray, childrenIDSArray, activity, selectedIndices, onItemSelected, onCancelDialog),
                onException = ChildrenExceptionAction(onException),
                onError = ChildrenCancelAction(onCancelDialog)
            )
        } else {
            activity.runOnUiThread(ChildFilterDialogRunnable(activity, childrenArray, selectedIndices, onItemSelected, childrenIDSArray, onCancelDialog))
        }
    }

    fun getConfigData(
        activity: FragmentActivity?,
        user: UserInfoModel?,
        fileName: String,
        db: UserInfoInterface,
        globalVariableClass: GlobalVariableClass,
        onSuccess: (response: JSONObject) -> Unit,
        onError: (response: Response) -> Unit = NoOpResponseCallback
    ) {
        // A separate UtilsClass with no context sends the request and is also handed to
        // ConfigDataSuccess; activity must be non-null or the !! throws.
        val uc = UtilsClass()
        // GET with the default "obj" response type, so the result is cast to JSONObject before
        // onSuccess; a rejection passes the Response to onError, which defaults to a no-op.
        uc.doPromise(
            activity!!,
            mapOf("token" to globalVariableClass.userToken),
            fileName,
            "https://app.school-portal.example/api/configs"
        )
            .success(ConfigDataSuccess(uc, user, db, globalVariableClass, activity) { onSuccess(it as JSONObject) })
            .fail(ConfigDataError(onError))
    }
}
