/*
 * Both callbacks block on runBlocking until their suspend work ends, and neither lets an Exception
 * escape: failures become a trace note and a log line. The push path writes its trace notes in a
 * fixed order: token_state, fetch_ms, fetch_result, processor_ok, then saved_to_room. When a step
 * fails, fetch_http_status or exception appears in place of the later notes.
 */
package com.evmevik.app

import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.MessageRow
import com.evmevik.app.util.PushTrace
import com.evmevik.app.util.UserSession
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * Pushes: a pushed message (its id in the data payload as "message_id") is fetched from the server
 * and handed to [MessageProcessor] as [MessageProcessor.Source.Fcm], which stores and notifies it as
 * it does for realtime, so messages arrive while the realtime sync is not running. Each push is
 * traced by [PushTrace]; a new registration token replaces the user's device_tokens row. Every step
 * appends a line to fcm_debug_log.txt, the push log of the debug info dialog.
 */
class HalaMessagingService : FirebaseMessagingService() {

    // Firebase calls both callbacks on a background thread and may stop the service once they
    // return, so their work is done before that.
    override fun onMessageReceived(message: RemoteMessage) {
        val messageId = message.data["message_id"]
        log("PUSH_RECEIVED messageId=$messageId sentTime=${message.sentTime}")
        // A push without message_id is logged but never traced or fetched.
        if (messageId == null) return
        // The age passed to begin is now minus sentTime: a push sent at 1,000 and received at
        // 1,250 gives 250 ms. A sentTime of 0 or less gives null.
        PushTrace.begin(this, messageId, message.sentTime.takeIf { it > 0 }?.let { System.currentTimeMillis() - it })
        try {
            runBlocking {
                val myUserId = myUserId()
                PushTrace.note(messageId, "token_state", PushTrace.tokenState(SupabaseClient.client.auth.currentAccessTokenOrNull()))
                val fetchStart = System.currentTimeMillis()
                val row = try {
                    // decodeSingleOrNull gives null when the select returns no row, which the code
                    // treats as not found rather than as a failure.
                    SupabaseClient.client.from("messages").select { filter { eq("id", messageId) } }.decodeSingleOrNull<MessageRow>()
                } catch (e: RestException) {
                    PushTrace.note(messageId, "fetch_http_status", e.statusCode)
                    // Rethrown after the status note, so the outer catch still records the
                    // exception; the finally notes fetch_ms on success and failure alike.
                    throw e
                } finally {
                    PushTrace.note(messageId, "fetch_ms", System.currentTimeMillis() - fetchStart)
                }
                PushTrace.note(messageId, "fetch_result", if (row == null) "not_found" else "ok")
                log("PUSH_FETCHED messageId=$messageId found=${row != null}")
                if (row == null) return@runBlocking
                MessageProcessor.processNewMessage(this@HalaMessagingService, row, myUserId, MessageProcessor.Source.Fcm)
                PushTrace.note(messageId, "processor_ok", true)
                // Read back from Room after processing, so the trace tells a processor that merely
                // returned apart from one that actually stored the row.
                val saved = HalaDatabase.getInstance(this@HalaMessagingService).messageDao().getMessageById(messageId) != null
                PushTrace.note(messageId, "saved_to_room", saved)
                log("PUSH_PROCESSED messageId=$messageId savedToRoom=$saved")
            }
        } catch (e: Exception) {
            PushTrace.note(messageId, "exception", "${e::class.simpleName}: ${e.message}")
            log("PUSH_FAILED messageId=$messageId error=${e::class.simpleName}: ${e.message}")
        } finally {
            // Runs on every path after begin, including a missing row and a failure, so each begun
            // trace is finished.
            PushTrace.finish(this, messageId)
        }
    }

    override fun onNewToken(token: String) {
        log("TOKEN_REFRESHED")
        try {
            runBlocking {
                val userId = myUserId()
                if (userId == null) {
                    log("TOKEN_NOT_REGISTERED no signed-in user")
                    return@runBlocking
                }
                // One row per user, as DeviceTokenRegistrar keeps it: the new token replaces the old one.
                SupabaseClient.client.from("device_tokens").upsert(DeviceTokenUpsert(userId, token)) { onConflict = "user_id" }
                log("TOKEN_REGISTERED userId=$userId")
            }
        } catch (e: Exception) {
            log("TOKEN_REGISTER_FAILED error=${e::class.simpleName}: ${e.message}")
        }
    }

    /** The signed-in user; a process started by a push loads the stored session first. */
    private suspend fun myUserId(): String? {
        SupabaseClient.client.auth.awaitInitialization()
        // The cached id covers the case where auth has no current user once initialization has
        // finished.
        return SupabaseClient.client.auth.currentUserOrNull()?.id ?: UserSession.getCachedUserId(this)
    }

    private fun log(line: String) {
        try {
            val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
            // Each call opens, appends and closes the file. Any Exception, such as a full disk, is
            // dropped, so a logging failure does not interrupt the push or token work.
            File(filesDir, "fcm_debug_log.txt").appendText("[$time] $line\n")
        } catch (_: Exception) {
        }
    }
}
