package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/**
 * A long press on the message body goes through the same handleMessageLongPress as a long press on
 * media.
 * Long-press callback that passes this message and the selection state to handleMessageLongPress.
 * Wraps a long press as a no-argument callback. It keeps the message together with the shared
 * selection list and selection-mode flag, so it takes no arguments.
 */
internal class MessageLongPressAction(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionMode: MutableState<Boolean>
) : () -> Unit {
    /**
     * Message and selection state are fixed at construction and passed unchanged to
     * handleMessageLongPress on every invoke.
     * Forwards the long press together with the current selection state.
     */
    override fun invoke() {
        // The whole message is passed on, not just its id, and selection mode may change.
        // Passes the same selection list and mode state objects, not copies, so any change the
        // handler makes reaches every reader of them.
        handleMessageLongPress(
            selectedMessageIds = selectedMessageIds,
            isSelectionMode = isSelectionMode,
            message = message
        )
    }
}
