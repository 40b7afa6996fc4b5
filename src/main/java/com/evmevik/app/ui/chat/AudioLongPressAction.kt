/*
 * Binds one audio message and the shared selection list and mode flag into a no-argument callback
 * that forwards them to handleMessageLongPress on each call.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

internal class AudioLongPressAction(
    private val message: MessageEntity,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val isSelectionModeState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        handleMessageLongPress(selectedMessageIds, isSelectionModeState, message)
    }
}
