/*
 * A no-argument function object that sets the shared currently playing message id to null.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

internal class StopPlayingMessageAction(
    private val currentlyPlayingMessageId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        currentlyPlayingMessageId.value = null
    }
}
