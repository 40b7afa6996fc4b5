/*
 * Runs a background sync for one chat while offline. It marks visible incoming messages as
 * delivered, then sends read receipts. It then refreshes the notification using the stored chat's
 * direct recipient, with log lines written before and after.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.NotificationHelper
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.util.SyncDebugLog

suspend fun offlineFallbackSync(context: Context, chatId: String, visibleIncomingIds: List<String>, cleanReadReceiptIds: List<String>) {
    SyncDebugLog.log(context, "OFFLINE_FALLBACK background sync started chatId=" + chatId)
    MessageRepository.markMessagesDelivered(context, visibleIncomingIds, "ChatScreen.offlineFallback")
    // Read receipts go after delivery marks for the same chat. If the chat row or its direct
    // recipient is null, the notification refresh is skipped.
    MessageRepository.markMessagesRead(context, cleanReadReceiptIds, "ChatScreen.offlineFallback")
    // Read now: the chat's notification goes.
    HalaDatabase.getInstance(context).chatDao().getChatById(chatId)?.directRecipientUserId
        ?.let { NotificationHelper.refreshNotificationForChat(context, chatId, it) }
    SyncDebugLog.log(context, "OFFLINE_FALLBACK background sync finished chatId=" + chatId)
}
