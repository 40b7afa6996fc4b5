/*
 * A no-argument function object for a long press on one message, which hands the shared
 * selected-id list, the selection-mode flag and the message to handleMessageLongPress.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.MessageEntity

internal class LongPressMessageAction(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        handleMessageLongPress(selectedMessageIds, isSelectionMode, message)
    }
}
