/*
 * Asks the user to confirm sending one picked document in a dialog showing a document icon and its
 * name; the send and cancel icon buttons route to the caller's callbacks.
 */
package com.evmevik.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The picked document, named, before it is sent. */
@Composable
fun DocumentPreviewScreen(
    documentName: String,
    onSend: () -> Unit,
    onCancel: () -> Unit,
) {
    // Dismissing by back or an outside tap calls onCancel, exactly like the cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        icon = { Icon(Icons.Filled.Description, contentDescription = null) },
        title = { Text(documentName) },
        confirmButton = { IconButton(onClick = onSend, content = ComposableSingletonsDocumentPreviewScreen.sendIcon) },
        dismissButton = { IconButton(onClick = onCancel, content = ComposableSingletonsDocumentPreviewScreen.cancelIcon) },
    )
}
