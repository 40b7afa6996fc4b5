/*
 * Retries a queued send from a coroutine in the caller's scope, finding the item by its itemId.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.util.SendQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun retrySend(scope: CoroutineScope, context: Context, sendItem: SendItemEntity) {
    // The Job is not returned, so this call returns before the retry runs.
    scope.launch {
        SendQueueManager.retrySendItem(context, sendItem.itemId)
    }
}
