/*
 * Releases an ExoPlayer when its composable leaves the composition.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.media3.exoplayer.ExoPlayer

@Composable
internal fun ReleasePlayerEffect(exoPlayer: ExoPlayer) {
    // Keyed on the player, so passing a new instance releases the old one.
    DisposableEffect(exoPlayer) {
        onDispose {
            exoPlayer.release()
        }
    }
}
