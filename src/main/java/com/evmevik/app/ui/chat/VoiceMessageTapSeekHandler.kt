/*
 * Maps a tap to a seek. The tap's x divided by the component width gives a fraction of the
 * duration, which is sent to the player and written to the position state.
 */
package com.evmevik.app.ui.chat

import android.media.MediaPlayer
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class VoiceMessageTapSeekHandler(
    private val durationMsDelegate: MutableState<Int>,
    private val playerDelegate: MutableState<MediaPlayer?>,
    private val positionMsDelegate: MutableState<Int>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { offset ->
            seekToTap(this, offset, durationMsDelegate, playerDelegate, positionMsDelegate)
        })
    }

    // Seeks to the position matching the horizontal fraction of the tap.
    private fun seekToTap(
        scope: PointerInputScope,
        offset: Offset,
        durationMsDelegate: MutableState<Int>,
        playerDelegate: MutableState<MediaPlayer?>,
        positionMsDelegate: MutableState<Int>,
    ) {
        // Taps do nothing until the duration is positive.
        if (durationMsDelegate.value > 0) {
            // Example: width 200, x 50 and duration 8000 give 0.25 and 2000 ms. Clamping keeps an
            // out-of-range x within the duration.
            val fraction = (offset.x / scope.size.width).coerceIn(0f, 1f)
            val seekMs = (durationMsDelegate.value * fraction).toInt()
            playerDelegate.value?.seekTo(seekMs)
            // The position updates even when the player is null.
            positionMsDelegate.value = seekMs
        }
    }
}
