/*
 * Reacts to a request to play a message's media: in selection mode the tap toggles this message's
 * selection instead, otherwise the given id becomes the currently playing one.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/**
 * Handler for playing message ID change
 */
class PlayingMessageChangeHandler(
    private val message: MessageEntity,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val currentlyPlayingMessageIdState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (isSelectionModeState.value) {
            toggleSelection(selectedMessageIds, isSelectionModeState, message)
        } else {
            // The id comes from the caller rather than from the bound message, and it replaces
            // whatever id was playing before.
            currentlyPlayingMessageIdState.value = it
        }
    }
}
