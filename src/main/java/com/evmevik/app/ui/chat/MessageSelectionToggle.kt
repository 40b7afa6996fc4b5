/*
 * Tap callback that does nothing outside selection mode. Otherwise it adds the message id to the
 * selection list, or removes it if it is already there.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MessageEntity

internal class MessageSelectionToggle(
    private val selectedMessageIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val message: MessageEntity,
    private val isSelectionMode: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!isSelectionMode.value) return
        when {
            selectedMessageIds.contains(message.id) -> selectedMessageIds.remove(message.id)
            else -> selectedMessageIds.add(message.id)
        }

        // Removing the last selected id, going from one id to none, turns selection mode off.
        if (selectedMessageIds.isEmpty()) {
            isSelectionMode.value = false
        }
    }
}
