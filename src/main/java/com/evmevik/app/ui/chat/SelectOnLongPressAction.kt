package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

private class SelectOnLongPressAction(val message: MessageEntity, val selectedMessageIds: SnapshotStateList<String>, val isSelectionModeState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // This makes the same call as the other long-press actions and passes the whole message.
        handleMessageLongPress(selectedMessageIds, isSelectionModeState, message)
    }
}
