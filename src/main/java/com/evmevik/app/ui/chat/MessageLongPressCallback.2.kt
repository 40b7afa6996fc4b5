package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/**
 * Same hand-off as MessageLongPressAction: forwards this message and selection state to
 * handleMessageLongPress.
 */
internal class MessageLongPressCallback(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        handleMessageLongPress(
            selectedMessageIds = selectedMessageIds,
            isSelectionMode = isSelectionMode,
            message = message,
        )
    }
}
