/*
 * Toggles the message's selection only while selection mode is on and ignores taps otherwise;
 * implementing () -> Unit lets it be passed directly wherever a click lambda is expected.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

internal class ToggleSelectionAction(
    private val message: MessageEntity,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>
) : () -> Unit {
    override operator fun invoke() {
        if (isSelectionMode.value) toggleSelection(selectedMessageIds, isSelectionMode, message)
    }
}
