/*
 * Deletes chats on the device and records a per-user deletion tombstone on the server. One
 * timestamp is taken for the whole batch. Each chat is then marked deleted, its messages and its
 * row are removed, and a user, chat and timestamp row is upserted remotely only when a user is
 * signed in.
 */
package com.evmevik.app.ui.chatlist

import android.os.Build
import com.evmevik.app.data.local.ChatDao
import com.evmevik.app.data.local.MessageDao
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from

suspend fun deleteChats(idsToDelete: List<String>, dao: ChatDao, messageDao: MessageDao) {
    // Below API 26 java.time is unavailable, so SimpleDateFormat pinned to UTC builds an ISO-8601
    // string with milliseconds instead.
    val deletedAt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        java.time.Instant.now().toString()
    } else {
        val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
        format.timeZone = java.util.TimeZone.getTimeZone("UTC")
        format.format(java.util.Date())
    }
    
    val currentUserId = com.evmevik.app.data.remote.SupabaseClient.client.auth.currentUserOrNull()?.id

    for (chatId in idsToDelete) {
        dao.markChatDeleted(chatId, deletedAt)
        messageDao.deleteAllMessagesForChat(chatId)
        dao.deleteChatById(chatId)

        if (currentUserId != null) {
            try {
                com.evmevik.app.data.remote.SupabaseClient.client
                    .from("deleted_chats_by_user")
                    .upsert(
                        listOf(mapOf(
                            "user_id" to currentUserId,
                            "chat_id" to chatId,
                            "deleted_at" to deletedAt
                        ))
                    )
            } catch (e: Exception) {
                // A failed upsert is only logged, so the local deletion stands and the loop moves
                // on to the next chat.
                android.util.Log.e("ChatDelete", "Failed to persist server deletion tombstone for chatId=$chatId", e)
            }
        }
    }
}
