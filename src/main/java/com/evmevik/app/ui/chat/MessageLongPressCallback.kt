package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/**
 * Handler for message long press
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
