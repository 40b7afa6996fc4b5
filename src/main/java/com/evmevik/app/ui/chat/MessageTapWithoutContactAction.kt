/*
 * Same tap routing as the contact variant, except that outside selection mode it stores a pair of
 * two nulls. That is a non-null value, unlike a cleared, null detail state.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

internal class MessageTapWithoutContactAction(
    private val message: MessageEntity,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val contactDetailToShowState: MutableState<Pair<String?, String?>?>
) : () -> Unit {

    override fun invoke() {
        if (isSelectionModeState.value) {
            toggleSelection(selectedMessageIds, isSelectionModeState, message)
        } else {
            contactDetailToShowState.value = null to null
        }
    }
}
