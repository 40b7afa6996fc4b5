package com.evmevik.app.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateSet
import com.evmevik.app.data.local.MessageEntity

/** Toggles a message's expanded state in the shared set. */
internal fun createToggleExpandedMessage(
    isExpanded: Boolean,
    expandedMessageIds: SnapshotStateSet<String>,
    message: MessageEntity
): () -> Unit = {
    if (isExpanded) expandedMessageIds.remove(message.id)
    else expandedMessageIds.add(message.id)
}
