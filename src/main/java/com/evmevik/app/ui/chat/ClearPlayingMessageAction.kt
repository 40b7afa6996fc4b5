package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

/** Clears the [currentlyPlayingMessageId] state. */
internal class ClearPlayingMessageAction(
    private val currentlyPlayingMessageId: MutableState<String?>
) : () -> Unit {
    /**
     * Implemented as a class so it can be passed as a () -> Unit.
     * Null marks that no message is currently playing; the playing id is cleared whatever message
     * it currently holds.
     */
    override fun invoke() {
        currentlyPlayingMessageId.value = null
    }
}
