package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MessageEntity

/**
 * A long press on the message body goes through the same handleMessageLongPress as a long press on
 * media.
 */
internal class MessageLongPressAction(
    private val message: MessageEntity,
    private val selectedMessageIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val isSelectionMode: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        handleMessageLongPress(
            selectedMessageIds = selectedMessageIds,
            isSelectionMode = isSelectionMode,
            message = message,
        )
    }
}
