/*
 * Click handler for a message with contact details. In selection mode the tap goes to
 * toggleSelection with this message; otherwise it publishes the message's contact name and phone
 * into the shared detail state.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

internal class MessageContactTapAction(
    private val message: MessageEntity,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val contactDetailToShowState: MutableState<Pair<String?, String?>?>
) : () -> Unit {

    override fun invoke() {
        if (isSelectionModeState.value) {
            toggleSelection(selectedMessageIds, isSelectionModeState, message)
        } else {
            val contactName = message.contactName
            val contactPhone = message.contactPhone
            // Either name or phone may be null here, but the state itself always becomes a
            // non-null pair.
            contactDetailToShowState.value = contactName to contactPhone
        }
    }
}
