/*
 * Lets the signed-in user edit name, email, mobile number and username, and start a profile
 * picture change. Fields are prefilled from values held on GlobalVariableClass, while the
 * UserInfoModel row is read from the Room "user_info" database on a background thread in both
 * onViewCreated and onResume. Saving needs all four fields non-empty, posts them with the stored
 * token through UtilsClass().doPromise, and on success writes the server's returned values to the
 * database row and to GlobalVariableClass. A picture change goes through
 * UtilsClass.requestPermissions for the camera, opens ImagePicker, and onActivityResult passes the
 * picked file path to the crop screen by navigation.
 */
package com.valnovia.a360daycareteacherapp

import Models.AppDatabase
import Models.UserInfoInterface
import Models.UserInfoModel
import Utils.UtilsClass
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.anthonycr.grant.PermissionsResultAction
import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.material.textfield.TextInputLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashSet

class EditProfileFragment : Fragment() {

    /**
     * DAO of the "user_info" database, built once in onViewCreated and rebuilt on every onResume.
     */
    private lateinit var db: UserInfoInterface
    /**
     * Assigned only inside doAsync blocks, so reading it before the background query has finished
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var user: UserInfoModel
    /**
     * Root view cached across onCreateView calls until onDetach sets it to null, after which the
     * next onCreateView inflates a fresh one.
     */
    private var viewFragment: View? = null
    /**
     * Pending permission bookkeeping handed to UtilsClass.requestPermissions together with
     * mPendingRequests; both are cleared and set to null in onDetach.
     */
    private var mPendingActions: ArrayList<PermissionsResultAction>? = ArrayList(1)
    private var mPendingRequests: HashSet<String>? = HashSet(1)
    /**
     * Starts false and is set true on the first onViewCreated, so listeners are bound once per
     * cached view; onDetach sets it to null.
     */
    private var viewCreated: Boolean? = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate only once and reuse the cached view afterwards
        viewFragment = viewFragment ?: inflater.inflate(R.layout.edit_profile_fragment, container, false)
        return viewFragment
    }

    /**
     * Runs on every resume, so the form is refilled from GlobalVariableClass each time;
     * fillDefaultValues reads those globals, not the user row fetched just above, so it does not
     * wait for that query.
     */
    override fun onResume() {
        super.onResume()

        db = Room.databaseBuilder(this.activity as AppCompatActivity, AppDatabase::class.java, "user_info").build().userDao()
        doAsync {
            // The DAO result is asserted non-null, so with no stored row the background block
            // throws instead of assigning user.
            user = db.getUser()!!
        }
        fillDefaultValues()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 is the request code passed in changeProfilePicture; the picker flow is started
        // again whenever that request returns, without reading grantResults here.
        if (requestCode == 1){
            changeProfilePicture()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Because onCreateView hands back the cached view, this callback can run again on the same
        // view; the flag skips rebinding listeners and refilling fields.
        if (!viewCreated!!) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)

            // The indicator stays hidden until a save starts.
            view.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.hide()
            db = Room.databaseBuilder(this.activity as AppCompatActivity, AppDatabase::class.java, "user_info").build().userDao()
            doAsync {
                user = db.getUser()!!
            }

            // Tapping any background container hides the keyboard and removes focus from all four
            // inputs.
            view.findViewById<ConstraintLayout>(R.id.editProfileMainLayout).setOnClickListener {
                clearFocus()
            }
            view.findViewById<ScrollView>(R.id.editProfileMainScrollView).setOnClickListener {
                clearFocus()
            }
            view.findViewById<CardView>(R.id.basicInformationCardView).setOnClickListener {
                clearFocus()
            }
            view.findViewById<CardView>(R.id.profileDetailsCardView).setOnClickListener {
                clearFocus()
            }
            // The keyboard's "done" action submits the form
            view.findViewById<TextInputLayout>(R.id.mobileNumber).editText?.setOnEditorActionListener { _, actionId, _ ->
                clearFocus()
                // clearFocus runs for every editor action, but only IME_ACTION_DONE is consumed by
                // returning true; any other action returns false so the default handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    editUserInformation()
                    return@setOnEditorActionListener true
                }
                false
            }
            // The ripple wrapper and the inner button both start the same save, as the two picture
            // controls below both start the picker.
            view.findViewById<MaterialRippleLayout>(R.id.saveInfo).setOnClickListener {
                editUserInformation()
            }
            view.findViewById<Button>(R.id.saveInfoButton).setOnClickListener {
                editUserInformation()
            }
            view.findViewById<MaterialRippleLayout>(R.id.changePicture).setOnClickListener {
                changeProfilePicture()
            }
            view.findViewById<Button>(R.id.changePictureButton).setOnClickListener {
                changeProfilePicture()
            }
            fillDefaultValues()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result carrying data is handled as picker output; requestCode and resultCode are not
        // checked.
        data?.let{
            setImageForCrop(it)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDetach() {
        super.onDetach()
        mPendingActions!!.clear()
        mPendingActions = null
        mPendingRequests!!.clear()
        mPendingRequests = null
        viewCreated = null
        viewFragment = null
    }

    private fun setImageForCrop(data: Intent) {
        // Multiple mode is off in changeProfilePicture, so index 0 is the single chosen image; a
        // missing "ImagePickerImages" extra makes the !! throw.
        val images: ArrayList<Image> = data.getParcelableArrayListExtra<Image>("ImagePickerImages")!!
        // The picked file is re-saved with the rotation read from it, so the image the crop screen
        // decodes from this path reflects that rotation. The path, not the bitmap, goes in the
        // arguments, which are kept in the saved state.
        UtilsClass.reSaveBitmap(images[0].path, UtilsClass.getRotation(images[0].path))
        // Navigation uses the controller hosted in fl_mainFragmentView of the activity.
        activity?.findNavController(R.id.fl_mainFragmentView)?.navigate(R.id.nav_to_crop_image_fragment, bundleOf("imagePath" to images[0].path))
    }

    private fun changeProfilePicture() {
        // Request code 1 ties this call to onRequestPermissionsResult; the first lambda opens a
        // single-image picker with folder view, a camera tile and an always-visible done button,
        // and the second lambda is empty.
        UtilsClass.requestPermissions(this@EditProfileFragment.context as AppCompatActivity, arrayOf(Manifest.permission.CAMERA), {
            ImagePicker.with(this)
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
                    .setFolderTitle(this.context!!.getString(R.string.albumsTitle))
                    .setImageTitle(this.context!!.getString(R.string.imagesTitle))
                    .setDoneTitle(this.context!!.getString(R.string.submitText))
                    .setAlwaysShowDoneButton(true)
                    .setKeepScreenOn(false)
                    .start()
        }, {}, 1, mPendingRequests, mPendingActions, this@EditProfileFragment)
    }

    private fun editUserInformation() {
        // All four fields must hold text; isNotEmpty does not trim, so a field holding only " "
        // passes while an empty username stops the save and shows the dialog below.
        if (view!!.findViewById<TextInputLayout>(R.id.mobileNumber)?.editText?.text?.isNotEmpty()!! && view!!.findViewById<TextInputLayout>(R.id.parentName)?.editText?.text?.isNotEmpty()!! && view!!.findViewById<TextInputLayout>(R.id.email)?.editText?.text?.isNotEmpty()!! && view!!.findViewById<TextInputLayout>(R.id.username)?.editText?.text?.isNotEmpty()!!) {
            view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.show()
            // Sent as dataArray in the order name, email, mobile, username, each read as the
            // field's current text.
            val mobileUpdateParameters = arrayListOf<Pair<String, Any?>>("name" to view!!.findViewById<TextInputLayout>(R.id.parentName).editText?.text.toString(), "email" to view!!.findViewById<TextInputLayout>(R.id.email).editText?.text.toString(), "mobile" to view!!.findViewById<TextInputLayout>(R.id.mobileNumber).editText?.text.toString(), "username" to view!!.findViewById<TextInputLayout>(R.id.username).editText?.text.toString())
            // The token comes from the user row loaded in the background; the success and fail
            // callbacks each wrap their UI work in runOnUiThread.
            UtilsClass().doPromise(activity!!, mapOf("token" to user.userToken!!), "EditProfileFragment", "https://app.sample-center.example/api/profile/edit", method = "POST", dataArray = mobileUpdateParameters)
                    .success { it ->
                        activity?.runOnUiThread {
                            // The indicator is hidden before the toast, using view?. so nothing
                            // runs on the views if the fragment has lost them.
                            view?.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.hide()
                            Toast.makeText(activity, getString(R.string.profileChangedSuccessfully), Toast.LENGTH_LONG).show()

                            // The row update and global writes run off the UI thread.
                            doAsync {
                                val json = it as JSONObject
                                // Stored values come from the response's "data" object, not the
                                // typed text; optString gives "" for a missing key, and when
                                // "data" is absent every field becomes null.
                                val data: JSONObject? = json.optJSONObject("data")

                                user.userMobile = data?.optString("mobile")
                                user.userName = data?.optString("name")
                                user.userEmail = data?.optString("email")
                                user.userKey = data?.optString("username")

                                // Persists the same row that was loaded earlier, now carrying the
                                // server's values.
                                db.updateUser(user)

                                (activity?.application as GlobalVariableClass).userImage = user.userImage!!
                                (activity?.application as GlobalVariableClass).userName = user.userName!!
                                (activity?.application as GlobalVariableClass).userEmail = user.userEmail!!
                                (activity?.application as GlobalVariableClass).userKey = user.userKey!!
                                (activity?.application as GlobalVariableClass).userMobile = user.userMobile!!
                            }
                        }
                    }
                    .fail { it ->
                        activity?.runOnUiThread {
                            view?.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.hide()
                            // The error dialog is shown from a doAsync block after the indicator
                            // is hidden.
                            doAsync {
                                UtilsClass.showErrorDialog(it, activity!!)
                            }
                        }
                    }
        } else {
            // Shown when any of the four required fields is empty.
            val note = MaterialDialog(this.activity!!).cornerRadius(10F).title(R.string.alert).message(R.string.fillRequiredFields).positiveButton(R.string.ok)
            note.show()
        }

    }

    private fun fillDefaultValues() {
        // The address joins dayCareCode and the stored image file name under a "small" folder; the
        // placeholder shows while loading and no_profile_image on failure.
        Picasso.get().load("https://app.sample-center.example/uploads/" + (activity?.application as GlobalVariableClass).dayCareCode + "/small/" + (activity?.application as GlobalVariableClass).userImage)
                .fit()
                .centerInside()
                .placeholder(R.drawable.loading_remote_images)
                .error(R.drawable.no_profile_image)
                .into(view!!.findViewById<RoundedImageView>(R.id.profilePicture))
        view!!.findViewById<TextView>(R.id.profileName)?.text = (activity?.application as GlobalVariableClass).userName
        // An empty value and the literal text "null" are both treated as missing, so a job title
        // of "null" hides the label instead of printing it.
        if ((activity?.application as GlobalVariableClass).userJobTitle.isNotEmpty() && (activity?.application as GlobalVariableClass).userJobTitle != "null"){
            view!!.findViewById<TextView>(R.id.profileType)?.text = (activity?.application as GlobalVariableClass).userJobTitle
        } else {
            view!!.findViewById<TextView>(R.id.profileType).visibility = TextView.GONE
        }

        // Each field is set only when its global value is usable; otherwise whatever the field
        // already holds is left in place.
        if ((activity?.application as GlobalVariableClass).userName.isNotEmpty() && (activity?.application as GlobalVariableClass).userName != "null"){
            view!!.findViewById<TextInputLayout>(R.id.parentName)?.editText?.setText((activity?.application as GlobalVariableClass).userName)
        }
        if ((activity?.application as GlobalVariableClass).userEmail.isNotEmpty() && (activity?.application as GlobalVariableClass).userEmail != "null"){
            view!!.findViewById<TextInputLayout>(R.id.email)?.editText?.setText((activity?.application as GlobalVariableClass).userEmail)
        }
        if ((activity?.application as GlobalVariableClass).userMobile.isNotEmpty() && (activity?.application as GlobalVariableClass).userMobile != "null"){
            view!!.findViewById<TextInputLayout>(R.id.mobileNumber)?.editText?.setText((activity?.application as GlobalVariableClass).userMobile)
        }
        if ((activity?.application as GlobalVariableClass).userKey.isNotEmpty() && (activity?.application as GlobalVariableClass).userKey != "null"){
            view!!.findViewById<TextInputLayout>(R.id.username)?.editText?.setText((activity?.application as GlobalVariableClass).userKey)
        }
    }

    private fun clearFocus(){
        // The soft keyboard is hidden through the window token of the view that currently has
        // focus in the activity.
        val inputManager = (activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
        inputManager.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
        view!!.findViewById<TextInputLayout>(R.id.parentName).editText?.clearFocus()
        view!!.findViewById<TextInputLayout>(R.id.email).editText?.clearFocus()
        view!!.findViewById<TextInputLayout>(R.id.mobileNumber).editText?.clearFocus()
        view!!.findViewById<TextInputLayout>(R.id.username).editText?.clearFocus()
    }

}
