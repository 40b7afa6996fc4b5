/*
 * Shows, updates and removes a silent, ongoing progress notification for one photo message. notify
 * and cancel both use the message id as tag together with one shared numeric id. Each message
 * therefore has its own entry, and repeated calls replace that entry in place rather than adding
 * new ones.
 */
package com.evmevik.app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evmevik.app.R

/**
 * The sender's notification of a photo group on its way: how many of its photos are uploaded,
 * on the send queue's channel, tagged with the message id; removed once all of them are.
 */
object WhatsAppMediaNotifier {
    private const val CHANNEL_ID = "hala_sending"
    private const val NOTIFICATION_ID = 3001

    fun showPhotosProgress(
        appContext: Context,
        targetUserId: String,
        messageId: String,
        senderName: String,
        doneRows: Int,
        totalRows: Int,
    ) {
        val manager = NotificationManagerCompat.from(appContext)
        // This branch is also taken when totalRows is zero or negative. Example: 3 of 5 shows a
        // bar at 3/5, while 5 of 5 cancels the notification.
        if (doneRows >= totalRows) {
            manager.cancel(messageId, NOTIFICATION_ID)
            return
        }
        val system = appContext.getSystemService(NotificationManager::class.java)
        // The channel is created only by the first call that finds it missing. When the system
        // service is null, creation is skipped but notify still runs with the channel id.
        if (system != null && system.getNotificationChannel(CHANNEL_ID) == null) {
            system.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Sending", NotificationManager.IMPORTANCE_MIN))
        }
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Sending photos")
            .setContentText("$doneRows of $totalRows")
            .setProgress(totalRows, doneRows, false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        try {
            manager.notify(messageId, NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Notifications not permitted: nothing is shown.
        }
    }
}
