// Stand-in for the ChatMessageView library (com.github.bassaer.chatmessageview): only the members this app calls.
package com.github.bassaer.chatmessageview.model

import android.graphics.Bitmap

/** A participant of a chat: an id, a display name and an optional avatar. */
interface IChatUser {
    fun getId(): String

    fun getName(): String?

    fun getIcon(): Bitmap?

    fun setIcon(bmp: Bitmap)
}
