/*
 * Shows a modal bottom sheet offering six attachment sources in a wrapping row. Tapping an option
 * runs the caller's matching pick callback and then onDismiss, so the sheet closes after every
 * choice. AttachmentMenu builds the sheet and pairs each callback with the dismissal.
 * AttachmentOption draws one labelled icon button. The menu keeps no state of its own, and the
 * caller decides when it is composed.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun AttachmentMenu(
    onPickImages: () -> Unit,
    onPickVideo: () -> Unit,
    onPickDocument: () -> Unit,
    onPickContact: () -> Unit,
    onPickAudio: () -> Unit,
    onCamera: () -> Unit,
    onDismiss: () -> Unit
) {
    // ModalBottomSheet is an experimental Material 3 API, so the call needs this opt-in.
    @OptIn(ExperimentalMaterial3Api::class)
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Each option is 80dp wide, so options that don't fit in the width inside the 24dp padding
        // wrap onto another row, and SpaceEvenly spreads any leftover space.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // remember keyed on both callbacks reuses the same lambda across recompositions until
            // either callback changes. The pick callback runs before onDismiss.
            AttachmentOption(
                "Camera",
                Icons.Filled.CameraAlt,
                remember(onCamera, onDismiss) { { onCamera(); onDismiss() } }
            )
            AttachmentOption(
                "Photos",
                Icons.Filled.Photo,
                remember(onPickImages, onDismiss) { { onPickImages(); onDismiss() } }
            )
            AttachmentOption(
                "Video",
                Icons.Filled.Videocam,
                remember(onPickVideo, onDismiss) { { onPickVideo(); onDismiss() } }
            )
            AttachmentOption(
                "Document",
                Icons.Filled.Description,
                remember(onPickDocument, onDismiss) { { onPickDocument(); onDismiss() } }
            )
            AttachmentOption(
                "Contact",
                Icons.Filled.Person,
                remember(onPickContact, onDismiss) { { onPickContact(); onDismiss() } }
            )
            AttachmentOption(
                "Audio",
                Icons.Filled.MusicNote,
                remember(onPickAudio, onDismiss) { { onPickAudio(); onDismiss() } }
            )
        }
    }
}

/**
 * The fixed 80dp width keeps every option the same size whatever its label length.
 */
@Composable
private fun AttachmentOption(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(80.dp)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        FilledIconButton(onClick = onClick, modifier = Modifier.size(56.dp)) {
            // The label is also the icon's content description, so screen readers announce the
            // same text.
            Icon(icon, label)
        }
        Spacer(Modifier.height(4.dp))
        // maxLines = 1 stops a long label from wrapping and making its option taller than the
        // others.
        Text(label, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}
