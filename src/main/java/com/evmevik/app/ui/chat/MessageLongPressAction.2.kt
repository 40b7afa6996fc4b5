package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

private class MessageLongPressAction(val message: MessageEntity, val selectedMessageIds: SnapshotStateList<String>, val isSelectionModeState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The whole message is passed on, not just its id, and selection mode may change.
        handleMessageLongPress(selectedMessageIds, isSelectionModeState, message)
    }
}
