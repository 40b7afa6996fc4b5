package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

internal class PlayRequestOrSelectAction(
    private val message: MessageEntity,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val currentlyPlayingMessageIdState: MutableState<String?>
) : (String) -> Unit {

    /**
     * The id argument is what becomes playing; in selection mode the id is ignored and the
     * captured message is toggled instead.
     */
    override fun invoke(id: String) {
        if (isSelectionModeState.value) {
            toggleSelection(selectedMessageIds, isSelectionModeState, message)
        } else {
            currentlyPlayingMessageIdState.value = id
        }
    }
}
