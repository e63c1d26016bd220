/*
 * Shows a picked image for cropping, saves the cropped result to the device's media store, then
 * uploads that saved file as the user's new profile image. The view is inflated once and cached in
 * a field, and a flag guards onViewCreated so that the crop view, the database handle and the
 * async user load are set up only the first time. onDetach clears the cached view, the flag and
 * the user, so the next attach starts over. The crop menu item drives the flow: it crops the
 * image, inserts it into MediaStore, queries the inserted row for its file path and then calls
 * setImageToAPICall. On success the stored user row gets the returned image value and the screen
 * goes back; on failure an error dialog is shown.
 */
package com.valnovia.a360daycareteacherapp

import Models.AppDatabase
import Models.UserInfoInterface
import Models.UserInfoModel

import Utils.UtilsClass

import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.room.Room

import com.edmodo.cropper.CropImageView
import com.wang.avi.AVLoadingIndicatorView

import java.io.ByteArrayOutputStream

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class CropImageFragment : Fragment() {

    /**
     * Cached root view. onCreateView returns it on later calls, so the same inflated layout is
     * reused while the fragment stays attached.
     */
    private var viewFragment: View?= null
    /**
     * Starts as false and is set to true on the first onViewCreated, so the !! check there always
     * finds a value until onDetach resets it.
     */
    private var viewCreated : Boolean ?= false
    /**
     * Filled by a background Room read started in onViewCreated, and null until that read
     * completes.
     */
    var user : UserInfoModel ?= null
    /**
     * Assigned in the first pass of onViewCreated and also used later by the upload's success
     * callback.
     */
    lateinit var db: UserInfoInterface


    override fun onDetach() {
        super.onDetach()
        viewFragment = null
        viewCreated = false
        user = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if(viewFragment == null){
            viewFragment = inflater.inflate(R.layout.crop_image_layout,container,false)
            return viewFragment
        }else{
            return viewFragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
         // This branch is empty, so a repeat call for the cached view skips all setup, including
         // the super call and the options menu registration.
         if(viewCreated!!){

         }else{
             viewCreated = true
             super.onViewCreated(view, savedInstanceState)
             setHasOptionsMenu(true)
             // The indicator starts hidden and is shown only while the upload is running.
             requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cropIndicator).hide()

             // Opens the database file named "user_info"; reads and writes on it are made inside
             // doAsync blocks.
             val roomDB = Room.databaseBuilder(activity as AppCompatActivity, AppDatabase::class.java, "user_info").build()
             db = roomDB.userDao()
             doAsync{
                 user = db.getUser()
             }

             val cropImg : CropImageView ?= requireView().findViewById(R.id.civ_cropView)

             if(cropImg!= null){
                 // The "imagePath" argument names the picked file, which is decoded here; a path
                 // keeps the arguments small when the fragment's state is saved.
                 var imageBitMap : Bitmap?= BitmapFactory.decodeFile(arguments?.getString("imagePath"))
                 cropImg.setImageBitmap(imageBitMap)

             }

         }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.toolbar_menu_header_crop_image,menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true when the crop item is selected; any other item is handed to the superclass.
        when(item.itemId){
            R.id.cropImage -> {
                try{
                    val cropImg = requireView().findViewById<CropImageView>(R.id.civ_cropView)
                    var croppedBitMap : Bitmap ?= cropImg.croppedImage

                    croppedBitMap?.compress(Bitmap.CompressFormat.JPEG, 100, ByteArrayOutputStream())

                    // Save the cropped image to the gallery and look up its file path
                    var c: Cursor? = activity!!.contentResolver?.query(
                        Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                activity!!.contentResolver,
                                croppedBitMap,
                                "Title",
                                null
                            )
                        ), null, null, null, null
                    )
                    // Moves to the row returned for the inserted image's URI, whose DATA column
                    // then gives the file path to upload.
                    c!!.moveToFirst()
                    var path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))
                    setImageToAPICall(path!!)
                }catch (e : Exception){
                    // Any exception while cropping, inserting or looking up the path is only
                    // printed, so no upload starts and the indicator stays hidden.
                    e.printStackTrace()
                }

            }else -> {
            return super.onOptionsItemSelected(item)
        }
        }
    return true
    }

    private fun setImageToAPICall(path: String) {
        // Shown before the request, and hidden again in both the success and the fail callback if
        // the view still exists.
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cropIndicator).show()
        var uc : UtilsClass = UtilsClass()
        // Passes the token in a map, a tag, the endpoint, the mode "UPLOAD", and the file path
        // under the key "image"; both result handlers switch to the UI thread.
        uc.doPromise(
            activity!!,
            mapOf("token" to user?.userToken!!),
            "CropImageFragment",
            "https://app.kids-portal.example/api/profile/change-image",
            "UPLOAD",
            imagePath = path,
            imageKeyName = "image",
        )
            .success { result ->
                activity?.runOnUiThread {
                    // The Room write stays off the main thread. Going back does not wait for it to
                    // finish, and onDetach drops the user field, so the task reads the stored user
                    // itself. It runs even when the screen was already left.
                    doAsync {
                        val storedUser = db.getUser()
                        val res = result as JSONObject
                        val data = res.optJSONObject("data")
                        // For example, a response of {"data":{"image":"x"}} sets userImage to "x";
                        // if "data" is missing, userImage becomes null.
                        storedUser?.userImage = data?.optString("image")
                        db.updateUser(
                            storedUser!!
                        )
                    }
                    // Once the fragment's view is gone, only the database write above still takes
                    // effect.
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cropIndicator).hide()
                    activity?.onBackPressed()
                    Toast.makeText(activity,getString(R.string.profileImageChangedSuccessfully),Toast.LENGTH_LONG).show()
                }
            }.fail { error ->
                activity?.runOnUiThread {
                    // On failure the stored user is left unchanged and the fragment stays open, so
                    // the user can crop and upload again.
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cropIndicator)?.hide()
                doAsync {
                    UtilsClass.showErrorDialog(
                        error,
                        activity as AppCompatActivity
                    )
                }
                }
            }
    }


}
