package com.evmevik.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

// Releases the player when the effect leaves the composition.
internal fun DisposableEffectScope.releasePlayerOnDispose(exoPlayer: ExoPlayer): DisposableEffectResult =
    onDispose {
        // A released ExoPlayer cannot be reused; a fresh instance must be built.
        exoPlayer.release()
    }
