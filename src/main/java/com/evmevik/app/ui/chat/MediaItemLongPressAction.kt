/*
 * No-argument long-press callback for a media item that hands its message, the shared selection
 * list and the selection-mode state to handleMessageLongPress, which a message-body long press
 * also uses.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MessageEntity

internal class MediaItemLongPressAction(
    private val message: MessageEntity,
    private val selectedMessageIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val isSelectionMode: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        handleMessageLongPress(
            selectedMessageIds = selectedMessageIds,
            isSelectionMode = isSelectionMode,
            message = message,
        )
    }
}
