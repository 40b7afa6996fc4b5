package com.evmevik.app.ui.chat

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** The picked video before it is sent: played in place, with a caption. */
@Composable
fun VideoPreviewScreen(
    videoUri: Uri,
    onSend: (caption: String) -> Unit,
    onCancel: () -> Unit,
) {
    val caption = remember { mutableStateOf("") }
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            IconButton(onClick = onCancel, content = VideoPreviewScreenSingletons.cancelIcon)
            InAppVideoPlayer(videoUrl = videoUri.toString(), modifier = Modifier.fillMaxWidth().weight(1f))
            CaptionRow(caption.value, { caption.value = it }, VideoPreviewScreenSingletons.emojiIcon,
                VideoPreviewScreenSingletons.sendIcon) { onSend(caption.value) }
        }
    }
}
