/*
 * Binds a message to the selection list and flag shared with the screen, so a long press reaches
 * handleMessageLongPress with no arguments of its own.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

internal class LongPressAction(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionMode: MutableState<Boolean>
) {
    operator fun invoke() {
        handleMessageLongPress(selectedMessageIds, isSelectionMode, message)
    }
}
