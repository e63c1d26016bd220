// Stand-in for the ImagePicker library (com.nguyenhoanglam.imagepicker): only the members this app calls.
package com.nguyenhoanglam.imagepicker.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A picked image: [path] is a readable local file holding its bytes, [name] the name the image
 * had where it was picked, [id] the picked item's numeric id (0 when it has none).
 */
class Image(val id: Long, val name: String?, val path: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeString(path)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
            override fun createFromParcel(source: Parcel): Image =
                Image(source.readLong(), source.readString(), source.readString() ?: "")

            override fun newArray(size: Int): Array<Image?> = arrayOfNulls(size)
        }
    }
}
