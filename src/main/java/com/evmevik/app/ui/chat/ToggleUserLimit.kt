/*
 * Chooses unlimit or limit from the current flag; a failed call leaves the flag unchanged, so the
 * UI keeps its previous state.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.remote.db.LimitRepository

internal suspend fun toggleUserLimit(
    myId: String,
    other: String,
    isLimitedByMe: MutableState<Boolean>
) {
    val ok = if (isLimitedByMe.value) {
        LimitRepository.unlimitUser(myId, other)
    } else {
        LimitRepository.limitUser(myId, other)
    }

    if (ok) {
        isLimitedByMe.value = !isLimitedByMe.value
    }
}
