package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

/** Clears the [currentlyPlayingMessageId] state. */
private class ClearPlayingMessageAction(
    private val currentlyPlayingMessageId: MutableState<String?>
) : () -> Unit {
    /**
     * Implemented as a class so it can be passed as a () -> Unit.
     */
    override fun invoke() {
        currentlyPlayingMessageId.value = null
    }
}
