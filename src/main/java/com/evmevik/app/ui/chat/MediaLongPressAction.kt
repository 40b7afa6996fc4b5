package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.MessageEntity

/**********
 * Long-press action for a media bubble that hands off to the message long-press handler.
 **********/
internal class MediaLongPressAction(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionMode: MutableState<Boolean>
) : () -> Unit {
    /**********
     * Forwards the long press together with the current selection state.
     **********/
    override fun invoke() {
        // Uses the same handler as a message long press, so a media bubble acts on its whole
        // message.
        handleMessageLongPress(
            selectedMessageIds = selectedMessageIds,
            isSelectionMode = isSelectionMode,
            message = message
        )
    }
}
