/*
 * Makes the same selection-mode check as ToggleSelectionAction, but it is not typed as () -> Unit,
 * so callers must call it or wrap it to use it as a click handler.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

internal class ToggleSelectionOnClickAction(
    private val message: MessageEntity,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>
) {
    operator fun invoke() {
        if (isSelectionMode.value) {
            toggleSelection(selectedMessageIds, isSelectionMode, message)
        }
    }
}
