/*
 * Ends playback tracking by setting the shared currently-playing message id back to null.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Handler for clear playing message ID
 */
class ClearPlayingMessageHandler(
    private val currentlyPlayingMessageIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        currentlyPlayingMessageIdState.value = null
    }
}
