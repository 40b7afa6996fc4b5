package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/**
 * Wraps a long press as a no-argument callback. It keeps the message together with the shared
 * selection list and selection-mode flag.
 */
class MessageLongPressAction(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionModeState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        handleMessageLongPress(selectedMessageIds, isSelectionModeState, message)
    }
}
