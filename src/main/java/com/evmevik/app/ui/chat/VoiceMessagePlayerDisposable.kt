/*
 * Wraps a Compose MediaPlayer state so that leaving composition releases the player.
 */
package com.evmevik.app.ui.chat

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoiceMessagePlayerDisposable(
    private val playerDelegateInlined: MutableState<MediaPlayer?>,
) : DisposableEffectResult {

    override fun dispose() {
        playerDelegateInlined.value?.release()
        // Clearing the state makes later null-safe calls on it skip the released player.
        playerDelegateInlined.value = null
    }
}
