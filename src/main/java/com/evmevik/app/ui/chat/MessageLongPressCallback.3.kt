package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/**
 * Long-press handler as a function object that forwards this message and the shared selection
 * state on each press.
 */
internal class MessageLongPressCallback(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        handleMessageLongPress(selectedMessageIds, isSelectionMode, message)
    }
}
