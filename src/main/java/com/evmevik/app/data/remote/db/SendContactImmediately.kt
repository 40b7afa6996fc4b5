/*
 * Wraps one contact send as a suspending function that takes a CoroutineScope. It calls
 * performContactSend with the given send item and sorts the outcome by exception type. A permanent
 * failure is only logged. A transient or unexpected failure is logged and handed to
 * SendQueueManager under the chat and the item's itemId. Cancellation passes through untouched.
 */
package com.evmevik.app.data.remote.db

import android.content.Context
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.util.PermanentSendException
import com.evmevik.app.util.SendQueueManager
import com.evmevik.app.util.SyncDebugLog
import com.evmevik.app.util.TransientSendException
import com.evmevik.app.util.performContactSend
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Tries to send a contact message immediately, falling back to the WorkManager
 * send queue on transient or unexpected failures.
 */
internal class SendContactImmediately(
    private val context: Context,
    private val sendItem: SendItemEntity,
    private val id: String,
    private val chatId: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The send runs on the caller's coroutine, so the caller waits for the whole network attempt
     * before this returns. An exception thrown by logging or enqueueSendItem inside a catch block
     * is not caught again and reaches the caller.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Catch order matters: cancellation and permanent failures are caught before the Exception
        // branch, so only transient and unexpected failures are enqueued.
        try {
            // On the JVM, coroutine cancellation is this
            // java.util.concurrent.CancellationException, so a cancelled send ends here without
            // being queued, and the cancellation goes on to the caller.
            performContactSend(context, sendItem)
        } catch (e: CancellationException) {
            throw e
        } catch (e: PermanentSendException) {
            // Permanent failure - only logged, no fallback
            SyncDebugLog.log(
                context,
                "SEND_CONTACT_IMMEDIATE_PERMANENT_FAILURE messageId=$id type=${e::class.simpleName} message=${e.message}"
            )
        } catch (e: TransientSendException) {
            // Transient failure - ensure WorkManager is enqueued as fallback
            SyncDebugLog.log(
                context,
                "SEND_CONTACT_IMMEDIATE_TRANSIENT_FAILURE messageId=$id message=${e.message} - falling back to WorkManager"
            )
            // Queued under this chatId and the send item this call tried to send.
            SendQueueManager.enqueueSendItem(context, chatId, sendItem.itemId)
        } catch (e: Exception) {
            // Unexpected exception - safe fallback to WorkManager
            SyncDebugLog.log(
                context,
                "SEND_CONTACT_IMMEDIATE_UNEXPECTED_FAILURE messageId=$id type=${e::class.simpleName} message=${e.message} - falling back to WorkManager"
            )
            // Both fallback branches queue the same chatId and itemId. Only this branch also logs
            // that the enqueue call returned, and that line is written only when enqueueSendItem
            // does not throw.
            SendQueueManager.enqueueSendItem(context, chatId, sendItem.itemId)
            SyncDebugLog.log(
                context,
                "SEND_CONTACT_WORKMANAGER_FALLBACK_ENQUEUED messageId=$id"
            )
        }
    }
}
