/*
 * Receives Firebase push messages and turns each one with a non-empty "id" into a system
 * notification whose tap opens HomeScreen with that id and type. Every notification increments
 * counters kept in "myPreferences" (notification id and unread count), sets a refresh flag,
 * updates the launcher badge and sends a local "REQUEST_PROCESSED" broadcast. New registration
 * tokens are saved to the same preferences. On Android O and later, channel "1" is built before
 * the notification and registered with the manager before notify is called.
 */
package com.valnovia.a360daycareteacherapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import me.leolin.shortcutbadger.ShortcutBadger

class FireBaseMessaging: FirebaseMessagingService()
{
    private lateinit var notificationChannel: NotificationChannel
    private lateinit var broadcaster: LocalBroadcastManager

    override fun onCreate()
    {
        super.onCreate()
        broadcaster = LocalBroadcastManager.getInstance(this)
    }
    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        super.onMessageReceived(remoteMessage)

        // Messages without an id, or with an empty one, are ignored. Once an id is present, type,
        // body and title must also be present, because each is read with !!.
        if(remoteMessage.data["id"] != null && remoteMessage.data["id"]!!.isNotEmpty())
        {
            sendNotification(remoteMessage.data["id"]!!, remoteMessage.data["type"]!!, remoteMessage.data["body"]!!, remoteMessage.data["title"]!!)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Saves the latest token under "TOKEN" in "myPreferences", replacing any earlier value.
        val editor = application.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
        editor.putString("TOKEN", token)
        editor.apply()
    }

    private fun sendNotification(id:String, type:String, message: String, title: String)
    {
        // Both counters start from 0 when unset and are stored back incremented. For example, a
        // stored notificationID of 4 gives this notification id 5, so a new notification does not
        // replace an earlier one.
        val notificationID = applicationContext.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getInt("notificationID", 0)+1
        val unReadMessage = applicationContext.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getInt("unReadMessages", 0)+1
        val editor= applicationContext.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
        editor.putInt("notificationID", notificationID)
        editor.putInt("unReadMessages", unReadMessage)
        editor.putBoolean("refreshNotifications", true)
        editor.apply()

        // The lateinit channel is assigned only under this version check, and the same check
        // guards its use further down, so it is never read before it is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = NotificationChannel("1", this.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
        }
        // Lets in-process receivers registered for "REQUEST_PROCESSED" know that a message has
        // arrived.
        LocalBroadcastManager.getInstance(baseContext).sendBroadcast(Intent("REQUEST_PROCESSED"))
        val intent= Intent(this, HomeScreen::class.java)
        intent.putExtra("id", id)
        intent.putExtra("type", type)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The launcher badge shows the same unread count that setNumber puts on the notification.
        ShortcutBadger.applyCount(applicationContext, unReadMessage)
        // The notification's own id is the PendingIntent's request code, so each notification keeps
        // its own id and type extras; FLAG_ONE_SHOT lets it fire only once.
        val notificationBuilder= NotificationCompat.Builder(this, "1")
            .setContentText(message)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.a4d_notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(this@FireBaseMessaging.applicationContext.resources,
                R.mipmap.ic_launcher))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(PendingIntent.getActivity(this, notificationID,intent, PendingIntent.FLAG_ONE_SHOT))
            .setNumber(unReadMessage)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        val notificationManager=getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // The id passed here is the same value used as the PendingIntent request code, so a later
        // notification with a new id does not reuse this one's intent.
        notificationManager.notify(notificationID, notificationBuilder.build())
    }

}
