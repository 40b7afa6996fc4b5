/*
 * Handles a tap on a shared-contact bubble: in selection mode it toggles this message's selection,
 * otherwise it publishes the contact's first two parts for a detail view to show.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/**
 * Handler for shared contact parts click
 */
class ContactPartsClickHandler(
    private val message: MessageEntity,
    private val parts: List<String>,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val contactDetailToShowState: MutableState<Pair<String?, String?>?>
) : () -> Unit {
    override fun invoke() {
        if (isSelectionModeState.value) {
            toggleSelection(selectedMessageIds, isSelectionModeState, message)
        } else {
            // getOrNull keeps short lists from throwing: parts of size one gives Pair(first,
            // null), and an empty list gives Pair(null, null).
            contactDetailToShowState.value = Pair(parts.getOrNull(0), parts.getOrNull(1))
        }
    }
}
