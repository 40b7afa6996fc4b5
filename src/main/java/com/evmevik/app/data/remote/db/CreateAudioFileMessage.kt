/*
 * Writes an audio message to the server as two rows that share messageId: a messages row of type
 * audio, then a message_audio row. A retried send can therefore still complete the second row when
 * the first one already landed. The audio details arrive in Ref holders and are read only when the
 * message_audio insert is built. Failures are logged through SyncDebugLog before they are rethrown
 * or treated as success.
 */
package com.evmevik.app.data.remote.db

import android.content.Context
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlin.jvm.internal.Ref

/**
 * Create message + message_audio row.
 *
 * Sequential insert. If the messages insert fails with a duplicate key, still try the message_audio
 * insert for the same messageId. If message_audio fails because row exists, treat as success.
 */
internal suspend fun createAudioFileMessage(
    messageId: String,
    chatId: String,
    senderId: String,
    caption: String?,
    context: Context,
    publicUrl: Ref.ObjectRef<String>,
    fileName: Ref.ObjectRef<String>,
    fileSize: Ref.LongRef,
    durationSeconds: Ref.ObjectRef<Int>,
    mimeType: String?
) {
    // 1) Insert messages row. Ignore duplicate-key so we always try message_audio.
    try {
        // The caption is stored as null when it is blank, for example "  ", and the row always
        // starts with status "sent".
        SupabaseClient.client.from("messages").insert(
            listOf(
                NewMediaMessageInsertWithId(messageId, chatId, senderId, "audio", "sent", caption?.ifBlank { null })
            )
        )
    } catch (e: Exception) {
        // Duplicates are detected only by message text, case-insensitively; a null message counts
        // as not a duplicate.
        val isDuplicate = e.message?.contains("duplicate key", ignoreCase = true) == true
        // For example, a retry after the first attempt already wrote the messages row fails with a
        // Postgres message containing "duplicate key" and goes on to step 2. A network error does
        // not match and is rethrown.
        if (!isDuplicate) {
            // Log auth state and access token prefix for messages insert failure.
            val authUid = SupabaseClient.client.auth.currentUserOrNull()?.id
            // The signed-in user id and session are logged next to senderId, so a mismatch between
            // them shows up in the failure line.
            val session = SupabaseClient.client.auth.currentSessionOrNull()
            // Only the first 12 characters of the token are logged, or fewer if it is shorter.
            val tokenPrefix = session?.accessToken?.take(12)
            SyncDebugLog.log(
                context,
                "AUDIO_SEND_MESSAGES_INSERT_FAILED messageId=$messageId chatId=$chatId " +
                    "senderIdBeingSent=$senderId currentAuthUid=$authUid " +
                    "sessionExists=${session != null} tokenPrefix=$tokenPrefix " +
                    "exceptionType=${e::class.simpleName} message=${e.message}"
            )
            // Any other failure stops here, so message_audio is never inserted without a messages
            // row.
            throw e
        }
    }

    // 2) Insert message_audio row for the same messageId.
    try {
        // A null publicUrl throws inside this try, so it goes through the probe too; a null
        // mimeType is stored as "audio/mpeg".
        SupabaseClient.client.from("message_audio").insert(
            listOf(
                NewAudioRowInsert(
                    message_id = messageId,
                    audio_url = publicUrl.element!!,
                    file_name = fileName.element,
                    file_size = fileSize.element,
                    duration_seconds = durationSeconds.element,
                    mime_type = mimeType ?: "audio/mpeg"
                )
            )
        )
    } catch (e: Exception) {
        // Every message_audio failure is logged first, including one that the probe below later
        // turns into success.
        SyncDebugLog.log(
            context,
            "AUDIO_SEND_MESSAGE_AUDIO_INSERT_FAILED messageId=$messageId exceptionType=${e::class.simpleName} message=${e.message}"
        )
        val existsByMessage: Boolean = try {
            // The probe filters on message_id only and keeps the first decoded row, so any audio
            // row for this message counts.
            val row = SupabaseClient.client.from("message_audio")
                .select {
                    filter { eq("message_id", messageId) }
                }
                .decodeList<MessageAudioExists>()
                .firstOrNull()
            row != null
        } catch (probeEx: Exception) {
            SyncDebugLog.log(
                context,
                "AUDIO_DUPLICATE_CHECK_FAILED messageId=$messageId exceptionType=${probeEx::class.qualifiedName} message=${probeEx.message}"
            )
            // A failed probe counts as "no row", so the original insert exception is rethrown
            // rather than swallowed.
            false
        }
        // The original insert error is rethrown only when no row exists for this messageId; an
        // existing row counts as success regardless of its contents.
        if (!existsByMessage) throw e
    }
}
