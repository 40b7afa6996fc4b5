/*
 * Retries failed or cancelled send items by passing each item's id to
 * SendQueueManager.retrySendItem inside a coroutine on the given scope.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.util.SendQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for retrying failed/cancelled send items
 */
class RetryFailedSendItemsHandler(
    private val coroutineScope: CoroutineScope,
    private val v2FailedOrCancelled: List<SendItemEntity>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // Iterates the list captured at construction, so items that fail after the handler is
            // built are not included.
            v2FailedOrCancelled.forEach { item ->
                SendQueueManager.retrySendItem(context, item.itemId)
            }
        }
    }
}
