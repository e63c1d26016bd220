/*
 * Adapts a user id, name and optional bitmap icon to IChatUser, whose getters and icon setter read
 * and write these properties.
 */
package Models

import android.graphics.Bitmap

import com.github.bassaer.chatmessageview.model.IChatUser

class User(id: Int, name: String, icon: Bitmap?) : IChatUser {
    // Renamed getter so it does not clash with IChatUser.getId()
    @get:JvmName("getId_2")
    var id: Int? = null
    var userName: String
    var userIcon: Bitmap?
    override fun getId(): String {
        // Throws if id was set to null after construction, because of the !! here.
        return id!!.toString()
    }

    override fun getName(): String {
        return userName
    }

    override fun getIcon(): Bitmap? {
        return userIcon
    }

    override fun setIcon(bmp: Bitmap) {
        userIcon = bmp
    }

    init {
        this.id = id
        userName = name
        userIcon = icon
    }
}
