/*
 * Turns each incoming push message into a high-priority system notification that opens
 * MainActivity when tapped. onMessageReceived passes both payloads to sendNotification, which
 * registers the channel, builds a one-shot launch intent, picks the text and posts the
 * notification.
 */
package kw.com.openware.km.km311.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Random

import kw.com.openware.km.km311.MainActivity
import kw.com.openware.km.km311.R

class FirebaseNotificationService : FirebaseMessagingService() {

    companion object {
        private const val CHANNEL_ID = "KM139_GENERAL_NOTIFICATIONS"
        private const val CHANNEL_NAME = "KM139 Notifications"
        private const val GROUP_KEY = "km139_notification"
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        sendNotification(remoteMessage.notification, remoteMessage.data)
    }

    override fun onNewToken(token: String) {

    }


    private fun sendNotification(notification: RemoteMessage.Notification?, data: Map<String, String>?) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Ensure compatibility with Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel creation runs on every message; repeat calls with the same ID keep any
            // settings the user has changed.
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already in the task, the activities above it are closed so that
            // it is brought forward.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            action = "kw.gov.km.km139.OUTSIDE_APP_ACTION"
        }
        val notificationId = Random().nextInt()
        // Using the notification ID as the request code keeps each message's pending intent
        // distinct, and FLAG_ONE_SHOT lets it fire only once.
        val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT)

        // Fall back to the data payload when the notification payload lacks a field
        val title = notification?.title ?: data?.get("title")
        // With a notification title "A" and a data title "B", the title is "A"; if both are
        // absent, the text stays null.
        val body = notification?.body ?: data?.get("body")

        // Priority and default sound only take effect below Android O; from O onwards, the
        // channel's importance governs.
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setGroupSummary(true)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(GROUP_KEY)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        // A random ID gives each message its own notification and one-shot intent instead of
        // replacing the previous one; two messages can still draw the same ID.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
