/*
 * Click handler for one forward target that mutates the selection and limited state shared with
 * ForwardTargetItem and sendForward.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.remote.db.ChatRepository

// Toggles a target's selection; limited users are refused with a message instead.
internal class ForwardToggle(
    private val target: ChatRepository.ForwardableUser,
    private val selectedIds: SnapshotStateList<String>,
    private val limitedUserIds: MutableState<Set<String>>,
    private val blockedTapMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The limit check comes first, so a refused tap never alters selectedIds and only updates
        // the message.
        if (limitedUserIds.value.contains(target.userId)) {
            blockedTapMessage.value = "You can't forward to ${target.name}"
        } else if (target.userId in selectedIds) {
            selectedIds.remove(target.userId)
        } else {
            selectedIds.add(target.userId)
        }
    }
}
