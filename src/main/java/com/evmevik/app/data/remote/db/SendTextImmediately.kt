/*
 * Tries to send one text item right away and, if that fails, picks a path by exception type. A
 * permanent failure is only logged. A transient or unexpected failure is logged and the item is
 * handed to the background send queue by chatId and the item's itemId. Cancellation is rethrown
 * unchanged.
 */
package com.evmevik.app.data.remote.db

import android.content.Context
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.util.PermanentSendException
import com.evmevik.app.util.SendQueueManager
import com.evmevik.app.util.SyncDebugLog
import com.evmevik.app.util.TransientSendException
import com.evmevik.app.util.performTextSend
import java.util.concurrent.CancellationException

internal suspend fun sendTextImmediately(context: Context, sendItem: SendItemEntity, id: String, chatId: String) {
        try {
            performTextSend(context, sendItem)
        } catch (e: CancellationException) {
            // Cancellation ends the immediate attempt without logging or fallback, and goes on to
            // the caller
            throw e
        } catch (e: PermanentSendException) {
            // A permanent failure is logged only, and the item is not re-enqueued.
            SyncDebugLog.log(
                context,
                "SEND_TEXT_IMMEDIATE_PERMANENT_FAILURE messageId=$id type=${e::class.simpleName} message=${e.message}"
            )
        } catch (e: TransientSendException) {
            SyncDebugLog.log(
                context,
                "SEND_TEXT_IMMEDIATE_TRANSIENT_FAILURE messageId=$id message=${e.message} - falling back to WorkManager"
            )
            // A transient failure is retried later through the queue instead of here.
            SendQueueManager.enqueueSendItem(context, chatId, sendItem.itemId)
        } catch (e: Exception) {
            // This catch comes last, so the specific exception types above are matched first. Any
            // other error is queued like a transient failure.
            SyncDebugLog.log(
                context,
                "SEND_TEXT_IMMEDIATE_UNEXPECTED_FAILURE messageId=$id type=${e::class.simpleName} message=${e.message} - falling back to WorkManager"
            )
            SendQueueManager.enqueueSendItem(context, chatId, sendItem.itemId)
            // Logged only after enqueueing returns, so the entry confirms the hand-off.
            SyncDebugLog.log(context, "SEND_TEXT_WORKMANAGER_FALLBACK_ENQUEUED messageId=$id")
        }
    }
