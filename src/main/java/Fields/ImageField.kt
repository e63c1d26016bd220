/*
 * Builds a form row that picks an image: a label, the chosen image's name and thumbnail, and a
 * clear button, all inflated from one layout. Tapping the row runs onClick, asks for camera
 * permission through UtilsClass, and opens the image picker once permission is granted. setValue,
 * resetField and the clear button each update the row and report the new value through onSetValue.
 * clearValues sets the view, context and pending-permission fields to null, so it must be the last
 * call on an instance.
 */
package Fields

import Models.UserInfoModel
import Utils.UtilsClass
import android.Manifest
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.anthonycr.grant.PermissionsResultAction
import com.valnovia.a360daycareteacherapp.R
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import java.util.ArrayList
import java.util.HashSet

class ImageField(private var context: FragmentActivity?,
                 private var labelText: String?,
                 private val onClick: () -> Unit = {},
                 private var required: Boolean? = false,
                 endIcon: Int = R.drawable.attach_image,
                 private val onSetValue: (value: String, image: Bitmap?) -> Unit = { _, _ -> },
                 private var userInfoModel: UserInfoModel? = null,
                 private var fragment: Fragment? = null) {
    // Inflated with a null parent, so the root element's layout attributes only take effect once
    // the caller adds the view returned by getField to a container.
    private var imageFieldView: View? = LayoutInflater.from(context).inflate(R.layout.image_field_add_edit_fields, null)

    private var isClearEnabled : Boolean = true
    // Passed to UtilsClass.requestPermissions in openGallery, along with mPendingRequests;
    // clearValues empties both and sets them to null.
    private var mPendingActions : ArrayList<PermissionsResultAction>? = ArrayList<PermissionsResultAction>(1)
    private var mPendingRequests : HashSet<String>? = HashSet<String>(1)

    init {
        // labelText must be non-null here, and setFloatingLabel reads required with !!, so passing
        // null for required throws during construction.
        setFloatingLabel(labelText!!)
        setRightIcon(endIcon)
        // Same steps as resetField except that iv_image is left visible, so the old thumbnail
        // stays on screen after a clear.
        imageFieldView!!.findViewById<ImageView>(R.id.iv_clear).setOnClickListener {
            imageFieldView!!.findViewById<TextView>(R.id.tv_labelValue).text = ""
            imageFieldView!!.findViewById<ConstraintLayout>(R.id.cl_valueContainer).visibility = View.GONE
            if (isClearEnabled){
                imageFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.GONE
            }
            imageFieldView!!.findViewById<TextView>(R.id.tv_label).textSize = 16f
            imageFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).top = 2
            onSetValue("", null)
        }
        // Each of these four views runs the same two steps, so a tap anywhere on the row opens the
        // picker.
        imageFieldView!!.findViewById<TextView>(R.id.tv_label).setOnClickListener {
            onClick()
            openGallery()
        }
        imageFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).setOnClickListener {
            onClick()
            openGallery()
        }
        imageFieldView!!.findViewById<TextView>(R.id.tv_labelValue).setOnClickListener {
            onClick()
            openGallery()
        }
        imageFieldView!!.findViewById<ConstraintLayout>(R.id.cl_selectFieldView).setOnClickListener {
            onClick()
            openGallery()
        }
    }

    // Any later call that reaches imageFieldView!!, context!! or mPendingActions!! throws
    // NullPointerException.
    fun clearValues(){
        imageFieldView = null
        context = null
        required = null
        labelText = null
        mPendingActions!!.clear()
        mPendingActions!!.iterator()
        mPendingActions = null
        mPendingRequests!!.clear()
        mPendingRequests!!.iterator()
        mPendingRequests = null
        fragment = null
    }

    fun getField(): View {
        return imageFieldView!!
    }

    // For example, setValue("a.jpg") shows the value container and, when clearing is enabled, the
    // clear button; setValue("") hides both.
    fun setValue(imageName: String, image: Bitmap?= null) {
        imageFieldView!!.findViewById<TextView>(R.id.tv_labelValue).text = imageName
        if (imageName.isNotEmpty()) {
            imageFieldView!!.findViewById<ConstraintLayout>(R.id.cl_valueContainer).visibility = View.VISIBLE
        } else {
            imageFieldView!!.findViewById<ConstraintLayout>(R.id.cl_valueContainer).visibility = View.GONE
        }
        if (isClearEnabled && imageName.isNotEmpty()) {
            imageFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.VISIBLE
        } else if (isClearEnabled && imageName.isEmpty()){
            imageFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.GONE
        }
        // A null image leaves any earlier thumbnail showing; only resetField hides it.
        if (image != null) {
            imageFieldView?.findViewById<ImageView>(R.id.iv_image)?.visibility = View.VISIBLE
            imageFieldView?.findViewById<ImageView>(R.id.iv_image)?.setImageBitmap(image)
        }
        // Called on every setValue call, including with an empty name.
        onSetValue(imageName, image)
    }

    fun setFloatingLabel(text: String) {
        // For example, "Photo" with required set to true is shown as "Photo *".
        if (required!!) {
            imageFieldView!!.findViewById<TextView>(R.id.tv_label).text = "$text *"
        } else{
            imageFieldView!!.findViewById<TextView>(R.id.tv_label).text = text
        }
    }

    fun setRightIcon(resID: Int) {
        imageFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).setImageResource(resID)
    }

    // Returns "" after resetField or a clear.
    fun getValue(): String {
        return imageFieldView!!.findViewById<TextView>(R.id.tv_labelValue).text.toString()
    }

    fun resetField() {
        imageFieldView!!.findViewById<TextView>(R.id.tv_labelValue).text = ""
        imageFieldView!!.findViewById<ConstraintLayout>(R.id.cl_valueContainer).visibility = View.GONE
        if (isClearEnabled) {
            imageFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.GONE
        }
        imageFieldView?.findViewById<ImageView>(R.id.iv_image)?.visibility = View.GONE
        imageFieldView!!.findViewById<TextView>(R.id.tv_label).textSize = 16f
        imageFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).top = 2
        onSetValue("", null)
    }
    // Enabling shows the clear button even when no value is set; setValue and the clear handler
    // only change its visibility while clearing is enabled.
    fun setClearButtonEnabled(enable: Boolean) {
        isClearEnabled = enable
        imageFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = if (isClearEnabled) View.VISIBLE else View.GONE
    }
    fun openGallery() {
        val permissions = arrayOf<String>(
                Manifest.permission.CAMERA
        )
        // The cast throws ClassCastException when context is not an AppCompatActivity, and
        // fragment must be non-null. The picker opens only in the first callback; the second one
        // does nothing.
        UtilsClass.requestPermissions(context as AppCompatActivity, permissions, {
            ImagePicker.with(fragment)
                    .setToolbarColor("#309ab5")
                    .setStatusBarColor("#000000")
                    .setToolbarTextColor("#FFFFFF")
                    .setToolbarIconColor("#FFFFFF")
                    .setProgressBarColor("#309ab5")
                    .setBackgroundColor("#FFFFFF")
                    .setCameraOnly(false)
                    .setMultipleMode(false)
                    .setFolderMode(true)
                    .setShowCamera(true)
                    .setFolderTitle(context!!.getString(R.string.albumsTitle))
                    .setImageTitle(context!!.getString(R.string.imagesTitle))
                    .setDoneTitle(context!!.getString(R.string.submitText))
                    .setAlwaysShowDoneButton(true)
                    .setKeepScreenOn(false)
                    .start()
        }, {}, 1, mPendingRequests, mPendingActions, fragment!!)
    }
}
