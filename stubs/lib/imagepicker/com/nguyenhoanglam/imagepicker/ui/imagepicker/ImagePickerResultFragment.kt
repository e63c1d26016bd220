// Stand-in for the ImagePicker library (com.nguyenhoanglam.imagepicker): only the members this app calls.
package com.nguyenhoanglam.imagepicker.ui.imagepicker

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import androidx.fragment.app.Fragment
import com.nguyenhoanglam.imagepicker.model.Config
import com.nguyenhoanglam.imagepicker.model.Image
import java.io.File
import java.io.FileOutputStream

/**
 * Invisible child fragment of the host fragment: it starts the system picker, copies what comes
 * back into local files (off the main thread) and hands the images to the host fragment's
 * onActivityResult, then removes itself.
 */
internal class ImagePickerResultFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a re-creation the picker is already open: only its result is awaited.
        if (savedInstanceState != null) return
        @Suppress("DEPRECATION")
        val intent = arguments?.getParcelable<Intent>(ARG_INTENT)
        try {
            if (intent == null) throw ActivityNotFoundException("no picker intent")
            @Suppress("DEPRECATION")
            startActivityForResult(intent, Config.RC_PICK_IMAGES)
        } catch (e: RuntimeException) {
            // No app can pick images, or the camera is refused (SecurityException).
            Log.w(TAG, "could not open the picker", e)
            deliver(Activity.RESULT_CANCELED, null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != Config.RC_PICK_IMAGES) return
        if (resultCode != Activity.RESULT_OK || data == null) {
            deliver(Activity.RESULT_CANCELED, null)
            return
        }
        val appContext = requireContext().applicationContext
        Thread {
            val images = copyImages(appContext, data)
            Handler(Looper.getMainLooper()).post {
                if (images.isEmpty()) {
                    deliver(Activity.RESULT_CANCELED, null)
                } else {
                    deliver(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(Config.EXTRA_IMAGES, images))
                }
            }
        }.start()
    }

    private fun deliver(resultCode: Int, result: Intent?) {
        if (!isAdded) return
        val host = parentFragment
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        @Suppress("DEPRECATION")
        host?.onActivityResult(Config.RC_PICK_IMAGES, resultCode, result)
    }

    companion object {
        private const val TAG = "ImagePicker"
        private const val ARG_INTENT = "pickIntent"

        fun launch(host: Fragment, pickIntent: Intent) {
            val relay = ImagePickerResultFragment()
            relay.arguments = Bundle().apply { putParcelable(ARG_INTENT, pickIntent) }
            host.childFragmentManager.beginTransaction().add(relay, TAG).commitNow()
        }

        /** Copies every picked image (content URIs or a camera thumbnail) into the cache folder. */
        private fun copyImages(context: Context, data: Intent): ArrayList<Image> {
            val folder = File(context.cacheDir, "imagepicker").apply { mkdirs() }
            val images = ArrayList<Image>()
            val uris = ArrayList<Uri>()
            val clip = data.clipData
            if (clip != null) {
                for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let { uris.add(it) }
            } else {
                data.data?.let { uris.add(it) }
            }
            for (uri in uris) {
                try {
                    val name = displayName(context, uri) ?: uri.lastPathSegment ?: "image.jpg"
                    val file = File(folder, "${System.currentTimeMillis()}_${images.size}_${name.replace('/', '_')}")
                    val input = context.contentResolver.openInputStream(uri) ?: continue
                    // Each picked image is copied into the app's cache, so Image.path names that
                    // copy; the library returns the path of the image's own file on the device.
                    input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
                    images.add(Image(idOf(uri), name, file.absolutePath))
                } catch (e: Exception) {
                    Log.w(TAG, "could not read $uri", e)
                }
            }
            @Suppress("DEPRECATION")
            val thumbnail = data.getParcelableExtra<Bitmap>("data")
            if (uris.isEmpty() && thumbnail != null) {
                val name = "camera_${System.currentTimeMillis()}.jpg"
                val file = File(folder, name)
                // Only the small thumbnail bitmap the camera app puts in the "data" extra is saved
                // here, as a JPEG; the library itself has the camera write a full-size photo to a
                // file.
                FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                images.add(Image(0L, name, file.absolutePath))
            }
            return images
        }

        private fun displayName(context: Context, uri: Uri): String? {
            if (uri.scheme == "file") return uri.lastPathSegment
            return context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
                }
        }

        /** Media ids end the URI, alone ("…/media/42") or after a type ("…/image:42"). */
        private fun idOf(uri: Uri): Long =
            uri.lastPathSegment?.substringAfterLast(':')?.toLongOrNull() ?: 0L
    }
}
