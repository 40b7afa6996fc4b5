/*
 * Calls unblock when the flag is true and block when it is false, then inverts the flag only if
 * that call reports success.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.remote.db.BlockRepository

internal suspend fun toggleUserBlock(
    myId: String,
    other: String,
    isBlockedByMe: MutableState<Boolean>
) {
    val ok = if (isBlockedByMe.value) {
        BlockRepository.unblockUser(myId, other)
    } else {
        BlockRepository.blockUser(myId, other)
    }

    if (ok) {
        isBlockedByMe.value = !isBlockedByMe.value
    }
}
