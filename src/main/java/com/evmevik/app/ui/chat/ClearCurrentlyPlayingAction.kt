/*
 * Wraps the shared playing-message id as a no-argument callback; each call sets that state to null
 * unconditionally.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ClearCurrentlyPlayingAction(
    private val currentlyPlayingMessageIdState: MutableState<String?>
) : () -> Unit {

    /**
     * Clears the playing id whatever message it currently holds.
     */
    override fun invoke() {
        currentlyPlayingMessageIdState.value = null
    }
}
