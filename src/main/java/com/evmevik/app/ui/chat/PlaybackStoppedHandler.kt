package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Setting null leaves no message playing; repeated calls change nothing further.
 */
internal class PlaybackStoppedHandler(
    private val currentlyPlayingMessageIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() { currentlyPlayingMessageIdState.value = null }
}
