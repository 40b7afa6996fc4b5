package com.evmevik.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.data.remote.db.MessageRow
import kotlinx.coroutines.flow.first

/**
 * Message notifications: one per chat (tagged with the chat id), listing the chat's messages not yet
 * read; a tap opens the app on that chat. None is shown for the chat that is open.
 */
object NotificationHelper {
    const val CHANNEL_ID = "hala_messages"

    /** The extra of the tap intent that names the chat to open. */
    const val EXTRA_CHAT_ID = "chat_id"

    private const val NOTIFICATION_ID = 2001

    suspend fun showMessageNotification(context: Context, message: MessageRow) =
        refreshNotificationForChat(context, message.chat_id, message.sender_id)

    /** Shows the chat's notification again from what Room holds now, or removes it when nothing unread is left. */
    suspend fun refreshNotificationForChat(context: Context, chatId: String, senderId: String) {
        val manager = NotificationManagerCompat.from(context)
        val db = HalaDatabase.getInstance(context)
        val unread = db.messageDao().observeMessagesForChat(chatId).first()
            .filter { it.senderId == senderId && it.status != "read" }
        if (unread.isEmpty() || CurrentChatTracker.currentOpenChatId == chatId) {
            manager.cancel(chatId, NOTIFICATION_ID)
            return
        }
        val lines = unread.map { ChatRepository.previewOf(it.messageType, it.text, it.isDeleted) }
        val open = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()).apply {
            putExtra(EXTRA_CHAT_ID, chatId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val tap = PendingIntent.getActivity(
            context, chatId.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val style = NotificationCompat.InboxStyle()
        lines.takeLast(6).forEach { style.addLine(it) }
        createChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(db.chatDao().getChatById(chatId)?.title ?: "Hala")
            .setContentText(lines.last())
            .setStyle(style)
            .setNumber(lines.size)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        try {
            manager.notify(chatId, NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Notifications not permitted: nothing is shown.
        }
    }

    private fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }
}
