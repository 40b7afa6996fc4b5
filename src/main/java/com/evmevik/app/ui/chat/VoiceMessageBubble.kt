/*
 * Renders a chat voice message as a round play button beside a 28-bar waveform and a time label,
 * or as a faded download placeholder while the audio is not ready. Position, duration and the
 * MediaPlayer live in remembered state; startOrToggle changes them only through the callbacks it
 * is given. The bubble counts as playing only while the caller's currentlyPlayingId equals its
 * messageId, so Play asks the caller through onRequestPlay and other bubbles pause when that id
 * moves on. Duration is first read from metadata on the IO dispatcher, then taken again from the
 * prepared player. While playing, the position is polled every 100 ms, and tapping the waveform
 * seeks.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun VoiceMessageBubble(
    voiceUrl: String?,
    messageId: String,
    currentlyPlayingId: String?,
    onRequestPlay: (String) -> Unit,
    onStopped: () -> Unit,
    onPlayed: () -> Unit = {},
    onLongPress: () -> Unit = {},
    downloadState: VoiceDownloadState? = VoiceDownloadState.READY,
    onDownloadClick: () -> Unit = {},
    onCancelDownload: () -> Unit = {},
) {
    // Playback position in milliseconds; it drives both the bar fill and the time label, and the
    // completion listener resets it to 0.
    var positionMs by remember { mutableStateOf(0) }
    // A value of 0 means the duration is unknown, which stops the division in the fill fraction
    // and turns off seeking.
    var durationMs by remember { mutableStateOf(0) }
    // Null until the first Play, and set back to null after an error, a release while preparing,
    // or disposal.
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    val context = LocalContext.current

    // Comes from the caller's state, not from MediaPlayer, so a bubble can show Pause while its
    // player is still preparing.
    val isPlaying = currentlyPlayingId == messageId
    val barCount = 28

    // Stable per-message waveform heights.
    val waveform = remember(messageId) {
        // Seeding with the message id's hash makes a message draw the same bars every time it is
        // composed. Each height is a fraction from 0.25 to 1.0 of the canvas height, so a draw of
        // 0.5 gives 0.625.
        val rng = Random(messageId.hashCode())
        List(barCount) { 0.25f + rng.nextFloat() * 0.75f }
    }

    // Probe duration off the main thread so it doesn't block composition.
    LaunchedEffect(voiceUrl) {
        if (voiceUrl == null) return@LaunchedEffect
        // A duration that is already known, such as one set by the prepared player, is kept and
        // the probe is skipped.
        if (durationMs != 0) return@LaunchedEffect
        val probed = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, Uri.parse(voiceUrl))
                // The metadata value is a string of milliseconds, and toIntOrNull turns a missing
                // or non-numeric value into null.
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull()
            } catch (e: Exception) {
                // Any failure to open or read the source yields null and leaves the duration at 0.
                null
            } finally {
                // The retriever is released on both the success and the failure path.
                retriever.release()
            }
        }
        // Zero or negative results are ignored so that 0 keeps meaning unknown.
        if (probed != null && probed > 0) durationMs = probed
    }

    // Pause this bubble's player once another message starts playing, so two
    // messages don't play at the same time.
    LaunchedEffect(currentlyPlayingId) {
        // Also runs on first composition; with no player yet, the safe call does nothing.
        if (currentlyPlayingId != messageId) {
            player?.pause()
        }
    }

    // Keyed on voiceUrl, so a new URL releases the old player and the next Play builds one for the
    // new source.
    DisposableEffect(voiceUrl) {
        onDispose {
            player?.release()
            player = null
        }
    }

    // A null downloadState is not READY either, so it also shows the placeholder.
    if (downloadState != VoiceDownloadState.READY) {
        val faded = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
        // Only NOT_DOWNLOADED starts a download on tap, so tapping during DOWNLOADING does nothing
        // here, while a long press is always forwarded.
        Row(
            modifier = Modifier
                .width(230.dp)
                .combinedClickable(
                    onClick = {
                        if (downloadState == VoiceDownloadState.NOT_DOWNLOADED) onDownloadClick()
                    },
                    onLongClick = onLongPress,
                )
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                // Indeterminate spinner, because no progress value reaches this bubble.
                if (downloadState == VoiceDownloadState.DOWNLOADING) {
                    Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.fillMaxSize(),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                        // This smaller clickable circle sits inside the row, so taps on it go to
                        // onCancelDownload instead of the row's click.
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.4f))
                                .clickable { onCancelDownload() },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "Cancel download",
                                tint = Color.White,
                                modifier = Modifier.size(10.dp),
                            )
                        }
                    }
                } else {
                    Icon(
                        Icons.Filled.Download,
                        contentDescription = "Download voice message",
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Canvas(modifier = Modifier.fillMaxWidth().height(28.dp)) {
                    // Each bar gets an equal slot and is drawn centred in it. With a 200 px width,
                    // a slot is about 7.14 px, the stroke about 2.86 px, and bar 0 is centred at
                    // about 3.57 px.
                    val barWidth = size.width / barCount
                    val barStroke = barWidth * 0.4f
                    for (i in 0 until barCount) {
                        val x = i * barWidth + barWidth / 2f
                        // Bars are at least 4 px tall so that short ones stay visible.
                        val h = (size.height * waveform[i]).coerceAtLeast(4f)
                        drawLine(
                            color = faded,
                            start = Offset(x, size.height / 2f - h / 2f),
                            end = Offset(x, size.height / 2f + h / 2f),
                            strokeWidth = barStroke,
                            cap = StrokeCap.Round,
                        )
                    }
                }
                // The length is not shown while the audio is not ready.
                Text(
                    text = "--:--",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Returning early also skips the polling effect at the end, which is composed only for a
        // playable bubble.
        return
    }

    // The download state is READY here but there is still no URL to play.
    if (voiceUrl == null) {
        Text("Voice message unavailable", style = MaterialTheme.typography.bodySmall)
        return
    }

    // The empty onClick leaves the row with only its long-press behaviour; playback goes through
    // the button.
    Row(
        modifier = Modifier
            .width(230.dp)
            .combinedClickable(
                onClick = {},
                onLongClick = onLongPress,
            )
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The current player and state setters are passed in so the helper and its listeners can
        // update this bubble's remembered state.
        IconButton(
            onClick = {
                startOrToggle(
                    isPlaying,
                    onStopped,
                    onPlayed,
                    onRequestPlay,
                    messageId,
                    context,
                    player,
                    voiceUrl,
                    onPlayerChanged = { player = it },
                    onDurationChanged = { durationMs = it },
                    onPositionChanged = { positionMs = it },
                )
            },
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
        ) {
            Icon(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying) "Pause" else "Play",
                tint = MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier.size(18.dp),
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            val pos = positionMs
            val dur = durationMs
            // For example, 15000 ms of 60000 ms gives a fraction of 0.25, which fills 7 of the 28
            // bars.
            val fraction = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
            val activeBars = (fraction * barCount).toInt()
            val primary = MaterialTheme.colorScheme.primary
            val faded = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)

            // Tap on the waveform to seek; only has an effect once the duration is known,
            // since without it an x coordinate can't be mapped to a position in the audio.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .pointerInput(durationMs) {
                        // The pointerInput key restarts tap detection whenever the duration
                        // changes.
                        detectTapGestures { offset ->
                            val target = durationMs
                            if (target > 0 && size.width > 0) {
                                // For example, a tap at x = 100 on a 200 px canvas with a 60000 ms
                                // duration seeks to 30000 ms.
                                val clamped = (offset.x / size.width).coerceIn(0f, 1f)
                                val newPos = (clamped * target).toInt()
                                // With no player, only the displayed position moves.
                                player?.seekTo(newPos)
                                positionMs = newPos
                            }
                        }
                    },
            ) {
                val barWidth = size.width / barCount
                val barStroke = barWidth * 0.4f
                for (i in 0 until barCount) {
                    val x = i * barWidth + barWidth / 2f
                    val h = (size.height * waveform[i]).coerceAtLeast(4f)
                    val color = if (i < activeBars) primary else faded
                    drawLine(
                        color = color,
                        start = Offset(x, size.height / 2f - h / 2f),
                        end = Offset(x, size.height / 2f + h / 2f),
                        strokeWidth = barStroke,
                        cap = StrokeCap.Round,
                    )
                }
            }
            // When idle at position 0, the label shows the total length, so 75000 ms gives secs =
            // 75 and the text "1:15". Once playback has moved or is running, it shows the
            // position.
            val displayMs = if (isPlaying || positionMs > 0) positionMs else durationMs
            val secs = displayMs / 1000
            Text(
                text = "%d:%02d".format(secs / 60, secs % 60),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // Poll the player's position while we're the one playing.
    LaunchedEffect(isPlaying) {
        // The captured isPlaying does not change inside the loop; the loop ends because the effect
        // is cancelled when the key changes or the bubble leaves composition. A missing player
        // reads as 0.
        while (isPlaying) {
            positionMs = player?.currentPosition ?: 0
            delay(100)
        }
    }
}

/**
 * Takes the bubble's state by value and reports changes back through callbacks, because it cannot
 * write the composable's state itself.
 */
private fun startOrToggle(
    isPlaying: Boolean,
    onStopped: () -> Unit,
    onPlayed: () -> Unit,
    onRequestPlay: (String) -> Unit,
    messageId: String,
    context: Context,
    player: MediaPlayer?,
    voiceUrl: String,
    onPlayerChanged: (MediaPlayer?) -> Unit,
    onDurationChanged: (Int) -> Unit,
    onPositionChanged: (Int) -> Unit,
) {
    if (isPlaying) {
        // A player still preparing cannot pause, so it is released and the next Play builds a new
        // one.
        if (player?.isPlaying == false) {
            player.release()
            onPlayerChanged(null)
        } else player?.pause()
        // The caller is told playback stopped in both branches, even when there was no player to
        // pause.
        onStopped()
    } else {
        // Report the play as soon as the user hits Play. Playback failures arrive through
        // MediaPlayer's asynchronous onError callback rather than as thrown exceptions,
        // so both paths below show the same message.
        onPlayed()
        // Making this message current pauses any other bubble through its currentlyPlayingId
        // effect.
        onRequestPlay(messageId)
        if (player == null) {
            val mp = MediaPlayer()
            try {
                mp.setDataSource(context, Uri.parse(voiceUrl))
                // The duration taken from the prepared player replaces the probed one, and
                // playback starts only once preparation finishes.
                mp.setOnPreparedListener {
                    onDurationChanged(it.duration)
                    it.start()
                }
                mp.setOnCompletionListener {
                    // Resetting the position to 0 while not playing makes the label show the total
                    // length again.
                    onStopped()
                    onPositionChanged(0)
                }
                mp.setOnErrorListener { errored, _, _ ->
                    Toast.makeText(
                        context,
                        "Couldn't play this voice message - it may have been deleted",
                        Toast.LENGTH_SHORT,
                    ).show()
                    onStopped()
                    // The errored player cannot play again, so the next Play builds a new one.
                    errored.release()
                    onPlayerChanged(null)
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // Preparation runs asynchronously; this call returns at once and the prepared
                // listener starts playback.
                mp.prepareAsync()
                // The player is stored only after setup succeeds, so a player that throws during
                // setup is never kept.
                onPlayerChanged(mp)
            } catch (e: Exception) {
                // Releases the player that was never stored, since nothing else holds it.
                mp.release()
                Toast.makeText(
                    context,
                    "Couldn't play this voice message - it may have been deleted",
                    Toast.LENGTH_SHORT,
                ).show()
                onStopped()
            }
        } else {
            // A player that was paused earlier resumes from its current position.
            player.start()
        }
    }
}
