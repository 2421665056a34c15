/*
 * Robolectric test for FirebaseNotificationService. It feeds onMessageReceived two RemoteMessages
 * built from Bundles: one carrying both notification-payload keys and data keys, and one carrying
 * data keys only. It then checks on the shadow NotificationManager that a high-importance channel
 * exists and that each message posted a notification. Each notification must be on that channel,
 * show an icon, and carry a content intent that opens MainActivity with the app's outside-app
 * action.
 */
package kw.com.openware.km.km311.services

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import kw.com.openware.km.km311.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseNotificationServiceTest {

    /**
     * Each pair becomes one string extra, the form in which RemoteMessage reads both notification
     * and data fields.
     */
    private fun message(vararg entries: Pair<String, String>) =
        RemoteMessage(Bundle().apply { entries.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun messagesPostNotificationsThatOpenTheApp() {
        val service = Robolectric.buildService(FirebaseNotificationService::class.java).create().get()

        // When both are present, the test expects the notification title and body to be shown
        // rather than the data ones.
        service.onMessageReceived(message(
            "gcm.notification.e" to "1", "gcm.notification.title" to "Notice", "gcm.notification.body" to "Office hours",
            "title" to "Data title", "body" to "Data body"))
        service.onMessageReceived(message("title" to "Data only", "body" to "From data"))

        val manager = service.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("KM139_GENERAL_NOTIFICATIONS").importance)
        val posted = shadowOf(manager).allNotifications
        // The titles and texts are compared as a set, so the order in which they were posted is
        // not checked.
        assertEquals(
            setOf("Notice" to "Office hours", "Data only" to "From data"),
            posted.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet())
        for (notification in posted) {
            assertEquals("KM139_GENERAL_NOTIFICATIONS", notification.channelId)
            assertNotNull(notification.smallIcon)
            // Sending the PendingIntent confirms that it fires; savedIntent then exposes the
            // Intent wrapped inside it, for checking its target and action.
            notification.contentIntent.send()
            val opens = shadowOf(notification.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, opens.component?.className)
            assertEquals("kw.gov.km.km139.OUTSIDE_APP_ACTION", opens.action)
        }
    }
}
