/*
 * Long-press handler held as a function object; each press forwards this message and the shared
 * selection list and mode flag to handleMessageLongPress.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/**
 * Handler for message long press
 */
class MessageLongPressHandler(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionModeState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        handleMessageLongPress(selectedMessageIds, isSelectionModeState, message)
    }
}
