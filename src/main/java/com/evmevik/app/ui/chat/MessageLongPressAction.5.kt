package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.MessageEntity

/**********
 * Long-press action for a message that hands off to the message long-press handler.
 **********/
internal class MessageLongPressAction(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionMode: MutableState<Boolean>
) : () -> Unit {
    /**********
     * Forwards the long press together with the current selection state.
     **********/
    override fun invoke() {
        // Passes the same selection list and mode state objects, not copies, so any change the
        // handler makes reaches every reader of them.
        handleMessageLongPress(
            selectedMessageIds = selectedMessageIds,
            isSelectionMode = isSelectionMode,
            message = message
        )
    }
}
