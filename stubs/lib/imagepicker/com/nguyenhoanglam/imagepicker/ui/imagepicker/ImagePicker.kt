// Stand-in for the ImagePicker library (com.nguyenhoanglam.imagepicker): only the members this app calls.
package com.nguyenhoanglam.imagepicker.ui.imagepicker

import android.content.Intent
import android.provider.MediaStore
import android.util.Log
import androidx.fragment.app.Fragment

/**
 * Entry point of the picker. The stand-in hands the choice to the system: the gallery or file
 * picker (with a camera entry when [Builder.setShowCamera] is on), or the camera alone with
 * [Builder.setCameraOnly]. The picked images are copied to local files and delivered to the
 * fragment's onActivityResult with request code Config.RC_PICK_IMAGES, RESULT_OK and the extra
 * Config.EXTRA_IMAGES (ArrayList<Image>); a cancelled pick arrives as RESULT_CANCELED with no data.
 * The colour, title and screen options style the library's own screens, which the system picker
 * replaces: they are accepted and have no effect, except the image title, used as the chooser's
 * title.
 */
object ImagePicker {

    @JvmStatic
    fun with(fragment: Fragment?): Builder = Builder(fragment)

    @Suppress("UNUSED_PARAMETER")
    class Builder internal constructor(private val fragment: Fragment?) {

        private var cameraOnly = false
        private var multipleMode = false
        private var showCamera = false
        private var imageTitle: String? = null

        fun setToolbarColor(color: String): Builder = this

        fun setStatusBarColor(color: String): Builder = this

        fun setToolbarTextColor(color: String): Builder = this

        fun setToolbarIconColor(color: String): Builder = this

        fun setProgressBarColor(color: String): Builder = this

        fun setBackgroundColor(color: String): Builder = this

        fun setCameraOnly(cameraOnly: Boolean): Builder = apply { this.cameraOnly = cameraOnly }

        fun setMultipleMode(multipleMode: Boolean): Builder = apply { this.multipleMode = multipleMode }

        fun setFolderMode(folderMode: Boolean): Builder = this

        fun setShowCamera(showCamera: Boolean): Builder = apply { this.showCamera = showCamera }

        fun setFolderTitle(title: String): Builder = this

        fun setImageTitle(title: String): Builder = apply { imageTitle = title }

        fun setDoneTitle(title: String): Builder = this

        fun setAlwaysShowDoneButton(alwaysShow: Boolean): Builder = this

        fun setKeepScreenOn(keepScreenOn: Boolean): Builder = this

        /** Opens the picker; does nothing when there is no fragment or it is not added. */
        fun start() {
            val host = fragment
            if (host == null || !host.isAdded) {
                Log.w(TAG, "start() needs a fragment that is added to an activity")
                return
            }
            ImagePickerResultFragment.launch(host, buildIntent())
        }

        private fun buildIntent(): Intent {
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (cameraOnly) return camera
            val gallery = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multipleMode)
            }
            val chooser = Intent.createChooser(gallery, imageTitle)
            if (showCamera) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
            return chooser
        }
    }

    private const val TAG = "ImagePicker"
}
