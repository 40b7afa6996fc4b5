/*
 * Tap callback for a playable message: in selection mode it toggles the message's selection and
 * ignores the given id, otherwise it stores that id as the currently playing message.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

private class PlaybackSelectionHandler(val message: MessageEntity, val isSelectionModeState: MutableState<Boolean>, val selectedMessageIds: SnapshotStateList<String>, val currentlyPlayingMessageIdState: MutableState<String?>) : (String) -> Unit {
    override fun invoke(it: String) {
        if (isSelectionModeState.value) {
            toggleSelection(selectedMessageIds, isSelectionModeState, message)
        } else {
            currentlyPlayingMessageIdState.value = it
        }
    }
}
