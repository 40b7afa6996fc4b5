/*
 * Cancels a queued send from a coroutine in the caller's scope, finding the item by its itemId.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.util.SendQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun cancelSend(scope: CoroutineScope, context: Context, sendItem: SendItemEntity) {
    // Nothing is returned, so callers can't await or cancel this job.
    scope.launch {
        SendQueueManager.cancelSendItem(context, sendItem.itemId)
    }
}
