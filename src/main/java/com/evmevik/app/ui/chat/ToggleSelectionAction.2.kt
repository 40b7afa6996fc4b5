package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

private class ToggleSelectionAction(val message: MessageEntity, val selectedMessageIds: SnapshotStateList<String>, val isSelectionModeState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The toggle runs whether or not selection mode is already on.
        toggleSelection(selectedMessageIds, isSelectionModeState, message)
    }
}
