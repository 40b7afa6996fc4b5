/*
 * Runs outgoing send items one chat at a time through WorkManager. Each item becomes a one-time
 * SendWorker request appended to a unique work chain named by its chat id, so a chat's items run
 * in order and only while a network is connected. Recovery, retry and cancel read item and message
 * rows from HalaDatabase to find the chat before enqueuing. A failed or cancelled item also ends
 * the work behind it in the chain, so unblockChatAfterFailure waits for the chain to finish and
 * then re-enqueues the chat's other pending or uploading items.
 */
package com.evmevik.app.util

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.SendItemState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.TimeUnit

object SendQueueManager {

    /**
     * Held around every enqueue, so the active-work check and the enqueues that follow it can't
     * interleave with another thread's enqueue.
     */
    private val enqueueLock = Any()

    /**
     * The itemId is stored both as input data for the worker and as a tag, which cancelSendItem
     * and the active-work check look up. Retries back off exponentially from 10 s, roughly 10 s,
     * 20 s, 40 s.
     */
    private fun buildRequest(itemId: String): OneTimeWorkRequest {
        val data = Data.Builder().putString("itemId", itemId).build()
        return OneTimeWorkRequest.Builder(SendWorker::class.java)
            .setInputData(data)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
            .addTag(itemId)
            .build()
    }

    fun enqueueSendItem(context: Context, chatId: String, itemId: String) {
        synchronized(enqueueLock) {
            SyncDebugLog.log(context, "SEND_QUEUE_ENQUEUE chatId=$chatId itemId=$itemId")
            // With APPEND_OR_REPLACE the request joins the end of the chat's chain. If that chain
            // holds failed or cancelled work, a fresh chain is started, so the new item does not
            // inherit the failure.
            WorkManager.getInstance(context).enqueueUniqueWork(
                chatId,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                buildRequest(itemId),
            )
        }
    }

    suspend fun recoverStuckItems(context: Context) {
        val sendDao = HalaDatabase.getInstance(context).sendItemDao()
        val messageDao = HalaDatabase.getInstance(context).messageDao()
        val stuck = sendDao.getAllPendingOrUploadingItems()
        SyncDebugLog.log(context, "SEND_QUEUE_RECOVERY_SWEEP foundCount=${stuck.size}")
        for (item in stuck) {
            // An item whose message row is gone has no chat to queue into and is skipped.
            val chatId = messageDao.getMessageById(item.messageId)?.chatId ?: continue
            enqueueSendItem(context, chatId, item.itemId)
        }
    }

    suspend fun unblockChatAfterFailure(
        context: Context,
        chatId: String,
        failedItemId: String,
    ) {
        // Waits up to 30 s for every work item of the chat's chain to reach a finished state.
        val chainFinished = try {
            withTimeoutOrNull(30_000L) {
                WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWorkFlow(chatId)
                    .first { infos ->
                        infos.isNotEmpty() && infos.all { it.state.isFinished }
                    }
                // Reached only once first has matched. A timeout gives null, which becomes false.
                true
            } ?: false
        } catch (e: Exception) {
            SyncDebugLog.log(
                context,
                "SEND_QUEUE_UNBLOCK_WAIT_FAILED chatId=$chatId error=${e.message}",
            )
            false
        }

        // If work in the chain is still queued or running after 30 s, nothing is re-enqueued.
        if (!chainFinished) {
            SyncDebugLog.log(
                context,
                "SEND_QUEUE_UNBLOCK_ABORTED chatId=$chatId reason=chain_not_finished",
            )
            return
        }

        val sendDao = HalaDatabase.getInstance(context).sendItemDao()
        val messageDao = HalaDatabase.getInstance(context).messageDao()
        val stuck = sendDao.getAllPendingOrUploadingItems()
        // Keeps the other pending or uploading items of this chat and leaves out the one that
        // failed.
        val siblings = stuck.filter { item ->
            item.itemId != failedItemId &&
                messageDao.getMessageById(item.messageId)?.chatId == chatId
        }
        synchronized(enqueueLock) {
            val toEnqueue = siblings.filter { item ->
                val activeWork = WorkManager.getInstance(context)
                    .getWorkInfosByTag(item.itemId)
                    .get()
                // An item that still has queued or running work is already in a chain, and
                // enqueuing it again would run it twice.
                if (activeWork.any { !it.state.isFinished }) {
                    SyncDebugLog.log(
                        context,
                        "SEND_QUEUE_UNBLOCK_SKIPPED_ALREADY_ACTIVE chatId=$chatId itemId=${item.itemId}",
                    )
                    false
                } else {
                    true
                }
            }
            if (toEnqueue.isEmpty()) return

            SyncDebugLog.log(
                context,
                "SEND_QUEUE_UNBLOCK_AFTER_FAILURE chatId=$chatId failedItemId=$failedItemId reEnqueuedCount=${toEnqueue.size}",
            )

            for (item in toEnqueue) {
                SyncDebugLog.log(
                    context,
                    "SEND_QUEUE_ENQUEUE chatId=$chatId itemId=${item.itemId}",
                )
                // Siblings are appended in the order getAllPendingOrUploadingItems returned them.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    chatId,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    buildRequest(item.itemId),
                )
            }
        }
    }

    suspend fun cancelSendItem(context: Context, itemId: String) {
        SyncDebugLog.log(context, "SEND_QUEUE_CANCEL itemId=$itemId")
        // The item's work runs in its chat's chain, tagged with the itemId.
        WorkManager.getInstance(context).cancelAllWorkByTag(itemId)
        val sendDao = HalaDatabase.getInstance(context).sendItemDao()
        val item = sendDao.getById(itemId)
        // Size and duration are copied from the current row so the update keeps them. They are
        // null if the row is missing.
        sendDao.updateState(
            itemId = itemId,
            state = SendItemState.CANCELLED,
            sizeBytes = item?.sizeBytes,
            durationMs = item?.durationMs,
            updatedAt = System.currentTimeMillis(),
        )
        // Cancelling work also cancels the chain's work behind it, so the chat's other items are
        // queued again.
        val chatId = item?.let { HalaDatabase.getInstance(context).messageDao().getMessageById(it.messageId)?.chatId } ?: return
        // Launched on SendManager.scope so the cancel returns without waiting up to 30 s. The
        // application context keeps the coroutine from holding a shorter-lived context.
        SendManager.scope.launch { unblockChatAfterFailure(context.applicationContext, chatId, itemId) }
    }

    suspend fun retrySendItem(context: Context, itemId: String) {
        val sendDao = HalaDatabase.getInstance(context).sendItemDao()
        val item = sendDao.getById(itemId) ?: return
        // Resetting the row to PENDING with no error makes it one of the items the recovery sweep
        // and the unblock step pick up.
        sendDao.updateState(
            itemId = itemId,
            state = SendItemState.PENDING,
            sizeBytes = item.sizeBytes,
            durationMs = item.durationMs,
            lastError = null,
            updatedAt = System.currentTimeMillis(),
        )
        SyncDebugLog.log(context, "SEND_QUEUE_RETRY itemId=$itemId")
        // Back into its chat's chain, so it keeps the chat's order.
        val chatId = HalaDatabase.getInstance(context).messageDao().getMessageById(item.messageId)?.chatId ?: return
        enqueueSendItem(context, chatId, itemId)
    }
}
