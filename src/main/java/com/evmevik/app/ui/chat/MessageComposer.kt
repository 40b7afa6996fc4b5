package com.evmevik.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * The line a message is written in. With text it sends; without it, the microphone records a voice
 * note (RECORDING), which is then kept for review (REVIEWING: listen, discard or send).
 */
@Composable
fun MessageComposer(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttach: () -> Unit,
    onVoiceNote: (file: File, durationMs: Long) -> Unit,
) {
    val context = LocalContext.current
    val mode = remember { mutableStateOf(ComposerMode.NORMAL) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val startedAt = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val currentlyPlaying = remember { mutableStateOf<String?>(null) }

    fun startRecording() {
        val file = File(File(context.cacheDir, "voice").apply { mkdirs() }, "${UUID.randomUUID()}.m4a")
        recorder.value = startVoiceRecorder(context, file) ?: return
        recordingFile.value = file
        startedAt.longValue = System.currentTimeMillis()
        mode.value = ComposerMode.RECORDING
    }

    fun stopRecording(keep: Boolean) {
        try {
            recorder.value?.stop()
        } catch (_: RuntimeException) {
            // Stopped before any audio arrived: nothing usable was recorded.
        }
        recorder.value?.release()
        recorder.value = null
        durationMs.longValue = System.currentTimeMillis() - startedAt.longValue
        if (keep) {
            mode.value = ComposerMode.REVIEWING
        } else {
            recordingFile.value?.delete()
            recordingFile.value = null
            mode.value = ComposerMode.NORMAL
        }
    }

    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }
    DisposableEffect(Unit) { onDispose { recorder.value?.release() } }

    Row(modifier = Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        when (mode.value) {
            ComposerMode.NORMAL -> {
                IconButton(onClick = onAttach, content = MessageComposerSingletons.attachIcon)
                OutlinedTextField(
                    value = text,
                    onValueChange = onTextChange,
                    placeholder = { Text("Message") },
                    leadingIcon = MessageComposerSingletons.emojiIcon,
                    maxLines = 5,
                    modifier = Modifier.weight(1f),
                )
                if (text.isNotBlank()) {
                    IconButton(onClick = onSend, content = MessageComposerSingletons.sendIcon)
                } else {
                    IconButton(onClick = {
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        if (granted) startRecording() else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }) { Icon(Icons.Filled.Mic, contentDescription = "Record voice note") }
                }
            }
            ComposerMode.RECORDING -> {
                IconButton(onClick = { stopRecording(keep = false) }, content = MessageComposerSingletons.recordingDiscardIcon)
                val elapsed = remember { mutableLongStateOf(0L) }
                LaunchedEffect(Unit) {
                    while (true) {
                        elapsed.longValue = System.currentTimeMillis() - startedAt.longValue
                        delay(500)
                    }
                }
                Text(
                    "Recording %d:%02d".format(elapsed.longValue / 60_000, elapsed.longValue / 1000 % 60),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                IconButton(onClick = { stopRecording(keep = true) }, content = MessageComposerSingletons.finishRecordingIcon)
            }
            ComposerMode.REVIEWING -> {
                IconButton(onClick = {
                    recordingFile.value?.delete()
                    recordingFile.value = null
                    mode.value = ComposerMode.NORMAL
                }, content = MessageComposerSingletons.discardIcon)
                val file = recordingFile.value
                Row(modifier = Modifier.weight(1f)) {
                    if (file != null) {
                        VoiceMessageBubble(
                            voiceUrl = android.net.Uri.fromFile(file).toString(),
                            messageId = "review",
                            currentlyPlayingId = currentlyPlaying.value,
                            onRequestPlay = { currentlyPlaying.value = it },
                            onStopped = remember { ClearPlayingMessageHandler(currentlyPlaying) },
                        )
                    }
                }
                IconButton(onClick = {
                    mode.value = ComposerMode.NORMAL
                    recordingFile.value = null
                    if (file != null) onVoiceNote(file, durationMs.longValue)
                }, content = MessageComposerSingletons.sendIcon)
            }
        }
    }
}

/** A recorder writing AAC into [file], already started; null when the microphone can't be had. */
private fun startVoiceRecorder(context: Context, file: File): MediaRecorder? {
    val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
    return try {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setOutputFile(file.path)
        recorder.prepare()
        recorder.start()
        recorder
    } catch (e: Exception) {
        recorder.release()
        null
    }
}
