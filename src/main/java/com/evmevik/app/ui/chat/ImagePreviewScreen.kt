/*
 * Shows the picked images in a full-screen black dialog before they are sent: the shown image
 * large, a strip of removable thumbnails when there are several, and a caption row with a send
 * button. The caption text and the index of the large image live in remembered state inside this
 * composable. The image list is owned by the caller, which shrinks it through onRemove and
 * receives the caption through onSend. CaptionRow is the shared caption field and send button, and
 * it takes its icons as composable slots.
 */
package com.evmevik.app.ui.chat

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage

/** The picked images before they are sent: the selected one large, all as thumbnails to remove, and a caption. */
@Composable
fun ImagePreviewScreen(
    imageUris: List<Uri>,
    onRemove: (Uri) -> Unit,
    onSend: (caption: String) -> Unit,
    onCancel: () -> Unit,
) {
    // Kept across recompositions, so the typed caption survives while thumbnails are removed.
    val caption = remember { mutableStateOf("") }
    // Index into imageUris of the large image. It is reset to 0 on every removal, so it cannot be
    // left pointing past the end of a shorter list.
    val shown = remember { mutableStateOf(0) }
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen width instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // The cancel button sits above the image and calls the same onCancel as dismissing the
            // dialog.
            IconButton(onClick = onCancel, content = ImagePreviewScreenSingletons.cancelIcon)
            // getOrNull falls back to the first image when the index is out of range. first()
            // throws on an empty list, so the caller must not show this screen with no images.
            AsyncImage(
                model = imageUris.getOrNull(shown.value) ?: imageUris.first(),
                contentDescription = "Selected image",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            // With a single image the strip is hidden, so that image cannot be removed here; only
            // cancel discards it.
            if (imageUris.size > 1) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(8.dp)) {
                    // Each thumbnail is a 56dp square, cropped and rounded, with an 18dp remove
                    // button on a translucent black circle in its top-end corner.
                    items(imageUris) { uri ->
                        Box(modifier = Modifier.size(56.dp)) {
                            AsyncImage(
                                model = uri,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(56.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp)),
                            )
                            // The index is reset before onRemove runs, so the next composition
                            // with the shorter list starts on the first image. For example,
                            // showing index 2 of three images and removing one would otherwise
                            // leave index 2 out of range.
                            IconButton(
                                onClick = {
                                    shown.value = 0
                                    onRemove(uri)
                                },
                                modifier = Modifier.size(18.dp).align(Alignment.TopEnd).background(Color.Black.copy(alpha = 0.6f), CircleShape),
                                content = ImagePreviewScreenSingletons.removeIcon,
                            )
                        }
                    }
                }
            }
            // The send lambda reads caption.value only when it is tapped, so it sends the latest
            // text rather than the text at composition time.
            CaptionRow(caption.value, { caption.value = it }, ImagePreviewScreenSingletons.emojiIcon,
                ImagePreviewScreenSingletons.sendIcon) { onSend(caption.value) }
        }
    }
}

/** The caption field and send button of a media preview. */
@Composable
internal fun CaptionRow(
    caption: String,
    onCaptionChange: (String) -> Unit,
    emojiIcon: @Composable () -> Unit,
    sendIcon: @Composable () -> Unit,
    onSend: () -> Unit,
) {
    // The row pads 8dp on every side and centres the field and the button vertically against each
    // other.
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the field all the width the button leaves. maxLines = 3 stops long
        // captions from growing the field past three lines.
        OutlinedTextField(
            value = caption,
            onValueChange = onCaptionChange,
            placeholder = { Text("Add a caption", color = Color.White.copy(alpha = 0.6f)) },
            leadingIcon = emojiIcon,
            maxLines = 3,
            modifier = Modifier.weight(1f),
        )
        // The button's content is the sendIcon slot, so each preview screen supplies its own icon.
        FilledIconButton(onClick = onSend, modifier = Modifier.padding(start = 8.dp), content = sendIcon)
    }
}
