/*
 * Refetches a chat's messages and applies missed deletions only when the realtime connection
 * returns to CONNECTED. The caller owns the shared ref holding the last seen status. It must be
 * the same ref across emissions, or recovery is never detected.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.data.remote.db.MessageRepository
import io.github.jan.supabase.realtime.Realtime
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class RealtimeStatusCollector(private val context: Context, private val chatId: String, private val previousStatus: Ref.ObjectRef<Realtime.Status>) : FlowCollector<Realtime.Status> {
    override suspend fun emit(value: Realtime.Status) {
        // True only when the connection comes back after having been in another state.
        val recovered = previousStatus.element != null && previousStatus.element != Realtime.Status.CONNECTED && value == Realtime.Status.CONNECTED
        // Stored before the early return, so every emission updates the baseline. For example,
        // DISCONNECTED then CONNECTED counts as a recovery, but null then CONNECTED does not.
        previousStatus.element = value
        if (!recovered) {
            return
        }
        try {
            MessageRepository.getMessages(context, chatId)
            MessageRepository.applyMissedDeletions(context, chatId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the collecting coroutine still stops. Other sync
            // failures are dropped and the collector keeps running.
            throw e
        } catch (_: Exception) {
        }
    }
}
