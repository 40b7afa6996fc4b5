package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/**
 * Handler for message long press
 * Same hand-off as MessageLongPressAction: forwards this message and selection state to
 * handleMessageLongPress.
 * Long-press handler as a function object that forwards this message and the shared selection
 * state on each press.
 */
class MessageLongPressCallback(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionModeState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This delegates exactly like MessageLongPressHandler, and the two stay consistent only
        // while both call handleMessageLongPress.
        handleMessageLongPress(selectedMessageIds, isSelectionModeState, message)
    }
}
