/*
 * Limits the other user and sets the local flag to true only when the repository reports success;
 * nothing here sets it back to false.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.remote.db.LimitRepository

internal suspend fun limitUserAndMark(
    myId: String,
    other: String,
    isLimitedByMe: MutableState<Boolean>
) {
    if (LimitRepository.limitUser(myId, other)) {
        isLimitedByMe.value = true
    }
}
