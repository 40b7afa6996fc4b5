/*
 * A long-press callback that forwards its captured message and selection state to
 * handleMessageLongPress; as a private class, it can be created only in this file.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

private class LongPressToSelectAction(val message: MessageEntity, val selectedMessageIds: SnapshotStateList<String>, val isSelectionModeState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // This makes the same call as MessageLongPressAction, with the whole message and the
        // selection state.
        handleMessageLongPress(selectedMessageIds, isSelectionModeState, message)
    }
}
