/*
 * Cancels every queued send item that is still waiting or mid-upload, when called as a no-argument
 * function. The work runs in a coroutine on the given scope, and each matching item's id is handed
 * to SendQueueManager.cancelSendItem.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.State
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.util.SendQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for canceling pending send items
 */
class CancelPendingSendItemsHandler(
    private val coroutineScope: CoroutineScope,
    private val sendItems: State<List<SendItemEntity>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // The list is read when the coroutine runs, not when the handler is built, so it
            // reflects the state's latest value; items in any other state are skipped.
            sendItems.value
                .filter { item ->
                    item.state == SendItemState.PENDING ||
                    item.state == SendItemState.UPLOADING
                }
                .forEach { item ->
                    SendQueueManager.cancelSendItem(context, item.itemId)
                }
        }
    }
}
