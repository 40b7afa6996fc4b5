package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.MessageEntity

/**
 * In selection mode the bound message is toggled and messageId is ignored; otherwise messageId
 * becomes the playing id.
 */
internal class TapToPlayOrSelect(
    private val message: MessageEntity,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val currentlyPlayingMessageIdState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(messageId: String) {
        if (isSelectionModeState.value) {
            toggleSelection(selectedMessageIds, isSelectionModeState, message)
        } else {
            currentlyPlayingMessageIdState.value = messageId
        }
    }
}
