package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.State
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.util.SendQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Cancels every send item that is still PENDING or UPLOADING.
 */
class CancelPendingSends(
    val coroutineScope: CoroutineScope,
    val sendItemsState: State<List<SendItemEntity>>,
    val context: Context
) : () -> Unit {
    override fun invoke() {
        // The list is read once, when the coroutine starts. Items added after that are not
        // cancelled, and an empty list cancels nothing.
        coroutineScope.launch {
            // Get currently cancellable items at the time of the click
            val itemsToCancel = sendItemsState.value
                .filter { item ->
                    item.state == SendItemState.PENDING ||
                    item.state == SendItemState.UPLOADING
                }

            // Each item is cancelled on its own, by itemId.
            itemsToCancel.forEach { item ->
                SendQueueManager.cancelSendItem(context, item.itemId)
            }
        }
    }
}
