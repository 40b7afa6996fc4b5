package com.evmevik.app.util

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Base64
import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.Json
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-push-message diagnostics. Each message writes a "started" JSON line to a local queue
 * file when it begins and a "finished" line when it ends; [flush] uploads the queue.
 *
 * Safety rules:
 * - Recording calls never throw.
 * - [tokenState] only reports a state, never the token itself.
 * - Bounded file; flush is capped per pass.
 */
object PushTrace {

    private const val FILE = "push_trace_queue.jsonl"

    private const val SENDING = "push_trace_sending.jsonl"
    private const val MAX_BYTES = 150_000L
    private val active = ConcurrentHashMap<String, ConcurrentHashMap<String, Any>>()

    fun begin(context: Context, messageId: String, fcmDelayMs: Long?) {
        try {
            val m = ConcurrentHashMap<String, Any>()
            m["received_at_ms"] = System.currentTimeMillis()
            if (fcmDelayMs != null) m["fcm_delay_ms"] = fcmDelayMs
            // Both clocks are elapsed-realtime, so the age is not affected by changes to the wall
            // clock.
            m["process_age_ms"] = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
            active[messageId] = m
            // The started line is written straight away, so a message that never reaches finish
            // still leaves a record.
            write(context, messageId, m, "started")
        } catch (_: Exception) { }
    }

    fun note(messageId: String, key: String, value: Any?) {
        if (value == null) return
        // A note before begin or after finish is dropped, because there is no active entry for
        // that id.
        try { active[messageId]?.put(key, value) } catch (_: Exception) { }
    }

    fun finish(context: Context, messageId: String) {
        try {
            // A second finish, or a finish without a begin, writes nothing.
            val m = active.remove(messageId) ?: return
            write(context, messageId, m, "finished")
        } catch (_: Exception) { }
    }

    /** fresh | expired | missing | unreadable — never the token itself. */
    fun tokenState(token: String?): String {
        if (token == null) return "missing"
        return try {
            // The token's payload is the second dot-separated segment, encoded as URL-safe base64
            // without padding.
            val part = token.split(".").getOrNull(1) ?: return "unreadable"
            val json = String(Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            val exp = Regex("\"exp\"\\s*:\\s*(\\d+)").find(json)
                ?.groupValues?.get(1)?.toLong()
            when {
                exp == null -> "unreadable"
                // `exp` is in seconds and is scaled to milliseconds, so 1_700_000_000 is compared
                // as 1_700_000_000_000.
                exp * 1000 < System.currentTimeMillis() -> "expired"
                else -> "fresh"
            }
        } catch (_: Exception) { "unreadable" }
    }

    private fun write(
        context: Context,
        messageId: String,
        m: ConcurrentHashMap<String, Any>,
        stage: String
    ) {
        // Values are read back by exact type, so a note stored with a different numeric type than
        // the cast expects is written as null.
        val receivedAt = m["received_at_ms"] as? Long ?: return
        val row = PushDiagnosticRow(
            stage = stage,
            message_id = messageId,
            received_at_ms = receivedAt,
            fcm_delay_ms = m["fcm_delay_ms"] as? Long,
            process_age_ms = m["process_age_ms"] as? Long,
            token_state = m["token_state"] as? String,
            fetch_result = m["fetch_result"] as? String,
            fetch_http_status = m["fetch_http_status"] as? Int,
            fetch_ms = m["fetch_ms"] as? Long,
            processor_ok = m["processor_ok"] as? Boolean,
            saved_to_room = m["saved_to_room"] as? Boolean,
            delivered_result = m["delivered_result"] as? String,
            exception = m["exception"] as? String,
            total_ms = if (stage == "finished") System.currentTimeMillis() - receivedAt else null,
            app_version = appVersion(context),
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            android_sdk = Build.VERSION.SDK_INT
        )
        val file = File(context.filesDir, FILE)
        // The size is checked before appending, so the file can end up one line over MAX_BYTES.
        // After that, new lines are dropped until a flush moves the file aside.
        if (file.exists() && file.length() > MAX_BYTES) return
        file.appendText(Json.encodeToString(PushDiagnosticRow.serializer(), row) + "\n")
    }

    private fun appVersion(context: Context): Int? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (_: Exception) { null }

    /** Upload queued lines, newest 300, in one pass. The file is deleted only after the
     *  upload succeeded or when it holds no readable rows. */
    suspend fun flush(context: Context) {
        try {
            val live = File(context.filesDir, FILE)
            val file = File(context.filesDir, SENDING)
            // Only claim a fresh batch if no previous pass left one unsent — a prior
            // failure must never overwrite newer incidents.
            if (!file.exists() && live.exists() && live.length() > 0) {
                // The live queue is moved aside, so writes made during the upload go into a new
                // live file and are not deleted with this batch.
                live.renameTo(file)
            }
            if (!file.exists()) return
            // With no signed-in session, the claimed batch is kept on disk for a later pass.
            if (SupabaseClient.client.auth.currentSessionOrNull() == null) return
            val rows = file.readLines()
                .filter { it.isNotBlank() }
                .takeLast(300)
                .mapNotNull {
                    try { Json.decodeFromString(PushDiagnosticRow.serializer(), it) } catch (_: Exception) { null }
                }
            if (rows.isNotEmpty()) {
                SupabaseClient.client.from("push_diagnostics").insert(rows)
            }
            // The file is also deleted when no line decoded, so unreadable content is not retried
            // forever.
            file.delete()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Keep the file for a later retry. Never crash the caller.
        }
    }
}
