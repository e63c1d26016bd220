// Stand-in for the ImagePicker library (com.nguyenhoanglam.imagepicker): only the members this app calls.
package com.nguyenhoanglam.imagepicker.model

/** Request code and result extra of the picker. */
object Config {
    /** Request code the picker's result is delivered with to the fragment's onActivityResult. */
    const val RC_PICK_IMAGES = 100

    /** Result extra: an ArrayList of [Image] (Parcelable). */
    const val EXTRA_IMAGES = "ImagePickerImages"
}
