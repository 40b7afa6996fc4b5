/*
 * Branches the same way as MessageTapHandler: in selection mode a tap toggles this message's
 * selection via toggleSelection, otherwise the passed id becomes the currently playing message id.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.MessageEntity

internal class MessageTapToggle(
    private val message: MessageEntity,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val currentlyPlayingMessageId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (isSelectionMode.value) {
            toggleSelection(selectedMessageIds, isSelectionMode, message)
        } else {
            // The message field is not read on this branch.
            currentlyPlayingMessageId.value = it
        }
    }
}
