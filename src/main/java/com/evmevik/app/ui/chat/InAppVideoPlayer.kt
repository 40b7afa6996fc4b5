/*
 * Plays a video from a URL inside Compose by hosting an ExoPlayer in a PlayerView with its own
 * controls, starting as soon as the media is ready. The player and the error text are both
 * remembered per videoUrl, so a new URL builds a fresh player and clears the old message, while
 * the DisposableEffect on the same key releases the previous player. A playback error is stored as
 * text and drawn centred over the video.
 */
package com.evmevik.app.ui.chat

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

@Composable
fun InAppVideoPlayer(
    videoUrl: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Written from the player listener; null means there is no error to show.
    var playbackError by remember(videoUrl) { mutableStateOf<String?>(null) }
    val player = remember(videoUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)))
            addListener(
                object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        playbackError = "${error.errorCodeName}: ${error.message}"
                    }
                },
            )
            prepare()
            playWhenReady = true
        }
    }

    // Same key as the player, so onDispose frees the instance built for the outgoing URL, and the
    // last one when this leaves composition.
    DisposableEffect(videoUrl) {
        onDispose {
            player.release()
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = true
                }
            },
            // A new URL's player replaces the released one in the view that stays.
            update = { it.player = player },
            modifier = Modifier.fillMaxSize(),
        )

        playbackError?.let { message ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = "Playback error: $message", color = Color.White)
            }
        }
    }
}
