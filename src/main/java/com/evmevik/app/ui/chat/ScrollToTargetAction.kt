package com.evmevik.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Creates the target-scroll callback that finds the message in the reversed list and scrolls to it. */
internal fun createScrollToTargetAction(
    coroutineScope: CoroutineScope,
    messages: MutableState<List<MessageEntity>>,
    targetId: String,
    listState: LazyListState
): () -> Unit = {
    val forward = messages.value
    val idx = forward.indexOfFirst { it.id == targetId }
    if (idx >= 0) {
        // Maps the forward position to the reversed list's row, counting the date headers between.
        // Unknown ids scroll nothing.
        val reversed = rowIndexOf(forward, targetId)
        coroutineScope.launch { scrollToReversedIndex(listState, reversed) }
    }
}
