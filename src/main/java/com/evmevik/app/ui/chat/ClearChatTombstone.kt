package com.evmevik.app.ui.chat

import android.content.Context
import android.os.Build
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog
import com.evmevik.app.util.UserSession
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Local tombstone stores the raw UTC cleared cutoff.
 * Server cutoff is stored in cleared_chats_by_user per user_id + chat_id.
 */
internal suspend fun clearChatTombstone(
    context: Context,
    chatId: String
) {
    // Both branches give an ISO-8601 UTC string; the same string goes to the local tombstone and
    // the server row, so both record one cutoff.
    val clearedAt =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Instant.now().toString()
        } else {
            SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US
            ).apply {
                // Without UTC the literal 'Z' would label local time as UTC and shift the cutoff.
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
        }

    val db = HalaDatabase.getInstance(context)

    // Local tombstone - raw UTC cutoff.
    db.chatDao().markChatCleared(
        chatId = chatId,
        clearedAt = clearedAt
    )

    // Local message cleanup.
    db.messageDao().deleteAllMessagesForChat(chatId)

    // Server tombstone keyed by live Supabase user_id + chat_id,
    // falling back to the cached user id when there is no live session.
    val resolvedUserId =
        SupabaseClient.client.auth.currentUserOrNull()?.id
            ?: UserSession.getCachedUserId(context)

    // Without a live or cached user id, only the local clear happens; no server row is written.
    if (resolvedUserId == null) {
        return
    }

    try {
        SupabaseClient.client
            .from("cleared_chats_by_user")
            .upsert(
                listOf(
                    mapOf(
                        "user_id" to resolvedUserId,
                        "chat_id" to chatId,
                        "cleared_at" to clearedAt
                    )
                )
            )
    } catch (e: Exception) {
        // A server failure is only logged, so the local clear stands while the server cutoff may
        // stay older.
        SyncDebugLog.log(
            context,
            "CLEAR_CHAT server tombstone failed chatId=$chatId error=${e::class.simpleName}"
        )
    }
}
