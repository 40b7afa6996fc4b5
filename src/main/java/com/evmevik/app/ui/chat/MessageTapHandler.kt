/*
 * A tap callback that takes a string id: while selection mode is on it toggles this message's
 * selection through toggleSelection, otherwise it stores that id as the currently playing message.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.MessageEntity

internal class MessageTapHandler(
    private val message: MessageEntity,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val currentlyPlayingMessageId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (isSelectionMode.value) {
            toggleSelection(selectedMessageIds, isSelectionMode, message)
        } else {
            // The argument is stored as it is, and the message field is used only in selection
            // mode.
            currentlyPlayingMessageId.value = it
        }
    }
}
