/*
 * Shows one audio attachment as a chat bubble with play/pause, name, size, a seek slider and a
 * time readout, all driven by a MediaPlayer that is created only on first play. Playback is
 * coordinated across bubbles through currentlyPlayingId: tapping play asks the parent to make this
 * message current through onRequestPlay, and a bubble whose id no longer matches pauses its own
 * player. The player is prepared asynchronously and starts only if this message is still current
 * at that moment. A playback error releases the player so the next tap builds a new one, and
 * leaving composition releases whatever player exists.
 */
package com.evmevik.app.ui.chat

import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evmevik.app.util.SyncDebugLog
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AudioFileMessageBubble(
    fileName: String?,
    audioUrl: String?,
    durationSeconds: Int?,
    fileSize: Long? = null,
    messageId: String,
    currentlyPlayingId: String?,
    onRequestPlay: (String) -> Unit,
    onStopped: () -> Unit,
    onPlayed: () -> Unit = {},
    onLongPress: () -> Unit = {}
) {
    val context = LocalContext.current
    // Stays null until the first play tap, and returns to null after a playback error; the slider
    // is enabled only while it is non-null.
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var elapsedSeconds by remember { mutableStateOf(0) }
    // Starts from the caller's length and is replaced by the player's real length once prepared.
    var duration by remember { mutableStateOf(durationSeconds ?: 0) }
    // Comes from the parent's state, not the player, so the pause icon shows even while the player
    // is still preparing.
    val isPlaying = currentlyPlayingId == messageId
    // Read by the prepared listener, which outlives the composition that made it.
    val playingId by rememberUpdatedState(currentlyPlayingId)

    // Pauses only a player that is actually playing. A preparing player is left alone, and the
    // prepared listener will not start it because playingId no longer matches.
    LaunchedEffect(currentlyPlayingId) {
        if (currentlyPlayingId != messageId) player?.takeIf { it.isPlaying }?.pause()
    }
    // isPlaying is a constant inside this coroutine, so the loop ends only when the key changes
    // and the effect is cancelled.
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            // Integer division truncates, so a position of 1,740 ms shows as 1 second.
            player?.let { if (it.isPlaying) elapsedSeconds = it.currentPosition / 1000 }
            delay(250)
        }
    }
    // Keyed on Unit, so it runs once. onDispose reads the player state when it fires, so it
    // releases whichever player exists at that time.
    DisposableEffect(Unit) {
        onDispose { player?.release() }
    }

    // The empty onClick leaves only the long press active on the bubble body.
    Row(
        modifier = Modifier
            .width(240.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .combinedClickable(
                onClick = {},
                onLongClick = onLongPress
            )
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = {
                if (audioUrl != null) {
                    if (isPlaying) {
                        // A player still preparing is not paused: it starts only if it is still
                        // the playing one once prepared.
                        player?.takeIf { it.isPlaying }?.pause()
                        onStopped()
                    } else {
                        // Mark the message as played when the user taps play.
                        onPlayed()
                        // The play request goes out before preparation starts. This gives the
                        // parent a chance to update currentlyPlayingId before the prepared
                        // listener compares it.
                        onRequestPlay(messageId)
                        // An existing player, paused or finished, is reused rather than rebuilt.
                        if (player == null) {
                            SyncDebugLog.log(context, "AUDIO_PLAYBACK_START messageId=$messageId uri=$audioUrl")
                            val mp = MediaPlayer()
                            try {
                                player = mp.apply {
                                    setDataSource(context, Uri.parse(audioUrl))
                                    setOnPreparedListener {
                                        // Milliseconds become whole seconds, so 95,400 ms gives
                                        // 95.
                                        duration = it.duration / 1000
                                        if (playingId == messageId) it.start()
                                    }
                                    // The player is kept after completion, so the next tap goes to
                                    // the start() branch and does not create a new player.
                                    setOnCompletionListener {
                                        elapsedSeconds = 0
                                        onStopped()
                                    }
                                    setOnErrorListener { errored, what, extra ->
                                        SyncDebugLog.log(
                                            context,
                                            "AUDIO_PLAYBACK_ERROR messageId=$messageId uri=$audioUrl what=$what extra=$extra"
                                        )
                                        Toast.makeText(
                                            context,
                                            "Couldn't play this audio - it may have been deleted",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        onStopped()
                                        // The errored player cannot play again, so the next tap
                                        // builds a new one.
                                        errored.release()
                                        player = null
                                        // Returning true marks the error as handled, so
                                        // MediaPlayer does not also call the completion listener.
                                        true
                                    }
                                    prepareAsync()
                                }
                            } catch (e: Exception) {
                                // setDataSource or a listener setup threw before player was
                                // assigned, so this instance is released here and player stays
                                // null.
                                mp.release()
                                SyncDebugLog.log(
                                    context,
                                    "AUDIO_SETDATASOURCE_EXCEPTION messageId=$messageId uri=$audioUrl " +
                                        "exceptionType=${e::class.simpleName} message=${e.message}"
                                )
                                Toast.makeText(
                                    context,
                                    "Couldn't play this audio - it may have been deleted",
                                    Toast.LENGTH_SHORT
                                ).show()
                                onStopped()
                            }
                        } else {
                            player?.start()
                        }
                    }
                }
            },
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
            enabled = audioUrl != null
        ) {
            // A null URL shows a spinner in place of the icon, and the button is disabled by the
            // enabled flag below.
            if (audioUrl == null) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            } else {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = fileName ?: "Audio",
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
            if (fileSize != null) {
                // Integer division drops fractions below a megabyte: 1,536 bytes gives "1 KB",
                // while 5,242,880 gives "5.0 MB".
                val formatted = when {
                    fileSize < 1024L -> "$fileSize B"
                    fileSize < 1024L * 1024L -> "${fileSize / 1024L} KB"
                    else -> "%.1f MB".format(fileSize.toDouble() / (1024.0 * 1024.0))
                }
                Text(
                    text = formatted,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The prepared length wins; otherwise the caller's value is used, and 0 means unknown.
            val totalDuration = if (duration > 0) duration else durationSeconds ?: 0
            // The value is clamped into range. The range falls back to 0..1 when the length is
            // unknown, so it is never empty. Dragging to 12.6 seeks to 12,600 ms and shows 12
            // seconds.
            Slider(
                value = if (totalDuration > 0) elapsedSeconds.toFloat().coerceIn(0f, totalDuration.toFloat()) else 0f,
                onValueChange = {
                    player?.seekTo((it * 1000).toInt())
                    elapsedSeconds = it.toInt()
                },
                valueRange = 0f..(if (totalDuration > 0) totalDuration.toFloat() else 1f),
                enabled = player != null,
                modifier = Modifier.height(20.dp)
            )
            // The current message shows elapsed time and the others show total length; 125 seconds
            // renders as "2:05".
            val shownDuration = if (isPlaying) elapsedSeconds else totalDuration
            Text(
                text = String.format("%d:%02d", shownDuration / 60, shownDuration % 60),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
