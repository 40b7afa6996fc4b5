package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.MessageEntity

/** Message long-press handler — delegates to [handleMessageLongPress]. */
private class MessageLongPressAction(
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionMode: MutableState<Boolean>,
    private val message: MessageEntity
) : () -> Unit {
    /**
     * Message and selection state are fixed at construction and passed unchanged to
     * handleMessageLongPress on every invoke.
     */
    override fun invoke() {
        handleMessageLongPress(selectedMessageIds, isSelectionMode, message)
    }
}
