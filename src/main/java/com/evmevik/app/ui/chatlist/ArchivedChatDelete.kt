/*
 * Deletes a chat from the local database and, if a user is signed in, upserts a deletion row on
 * the server. One timestamp is taken first and used for both the local mark and the server row.
 * The chat is marked deleted before its messages and the chat row are removed. A failed upsert is
 * only logged, so the local deletion stays in place.
 */
package com.evmevik.app.ui.chatlist

import android.content.Context
import android.os.Build
import android.util.Log
import com.evmevik.app.data.local.ChatDao
import com.evmevik.app.data.local.ChatEntity
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal suspend fun archivedChatDelete(context: Context, dao: ChatDao, selectedChat: ChatEntity) {
    val messageDao = HalaDatabase.getInstance(context).messageDao()
    // Both branches give an ISO-8601 UTC string; the older branch sets UTC because
    // SimpleDateFormat otherwise uses the device zone.
    val deletedAt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Instant.now().toString()
    } else {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
    }
    dao.markChatDeleted(selectedChat.id, deletedAt)
    messageDao.deleteAllMessagesForChat(selectedChat.id)
    dao.deleteChatById(selectedChat.id)
    val currentUserId = SupabaseClient.client.auth.currentUserOrNull()?.id
    if (currentUserId == null) return
    // Record a server-side tombstone so the deletion survives a re-sync
    try {
        SupabaseClient.client.from("deleted_chats_by_user").upsert(
            listOf(
                mapOf(
                    "user_id" to currentUserId,
                    "chat_id" to selectedChat.id,
                    "deleted_at" to deletedAt
                )
            )
        )
    } catch (e: Exception) {
        Log.e("ChatDelete", "Failed to persist server deletion tombstone for chatId=${selectedChat.id}", e)
    }
}
