/*
 * Captures a message with the selection list and mode flag, so a long press can call
 * handleMessageLongPress without passing arguments.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.MessageEntity

internal class BoundLongPressHandler(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionModeState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { handleMessageLongPress(selectedMessageIds, isSelectionModeState, message) }
}
