/*
 * Turns each incoming Firebase Cloud Messaging message into a high-importance notification that
 * opens MainActivity when tapped, and stores every newly issued registration token in private
 * shared preferences. Title and body are read from the notification part first and then from the
 * data map. Messages with a body in neither place produce no notification.
 */
package com.obrivik.app.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.obrivik.app.MainActivity
import com.obrivik.comandero.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMService : FirebaseMessagingService() {

    companion object {
        const val CHANNEL_ID = "obrivik_notifications"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The app name is the last fallback, so a title always exists.
        val title = remoteMessage.notification?.title
            ?: remoteMessage.data["title"]
            ?: getString(R.string.app_name)
        // The body has no default, so the method returns before anything is built or posted.
        val body = remoteMessage.notification?.body
            ?: remoteMessage.data["body"]
            ?: return

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 and the same intent are used every time, so all notifications open
        // MainActivity through an equal PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .build()

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Notificaciones",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificaciones de la aplicación"
        }
        // This runs on every message; creating a channel whose id already exists does not
        // duplicate it.
        manager.createNotificationChannel(channel)

        // The id is the current milliseconds truncated to Int, so separate messages normally get
        // distinct ids instead of replacing each other.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    /**
     * The previous value under fcm_token is overwritten, and apply writes asynchronously.
     */
    override fun onNewToken(token: String) {
        // Guarda el token FCM en las preferencias
        getSharedPreferences("fm_prefs", Context.MODE_PRIVATE)
            .edit().putString("fcm_token", token).apply()
    }
}
