/*
 * Does the same as LongPressAction: each invocation hands the bound message and the shared
 * selection list and flag to handleMessageLongPress.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

internal class LongPressSelectionAction(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionMode: MutableState<Boolean>
) {
    operator fun invoke() {
        handleMessageLongPress(selectedMessageIds, isSelectionMode, message)
    }
}
