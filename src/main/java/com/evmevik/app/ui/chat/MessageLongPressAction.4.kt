package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/**
 * Long-press callback that passes this message and the selection state to handleMessageLongPress.
 */
internal class MessageLongPressAction(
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
