/*
 * Shows a confirmation dialog for a contact card before it is sent. The title is the contact's
 * name, each phone number gets its own line, and the icon buttons hand control back through onSend
 * or onCancel.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The contact card as it will be sent: name and chosen numbers. */
@Composable
fun ContactPreviewScreen(
    contactName: String,
    phoneNumbers: List<String>,
    onSend: () -> Unit,
    onCancel: () -> Unit,
) {
    // Back or an outside tap calls onCancel, the same as the cancel button, so the caller handles
    // only two outcomes. An empty phoneNumbers list leaves the body empty.
    AlertDialog(
        onDismissRequest = onCancel,
        icon = { Icon(Icons.Filled.Person, contentDescription = null) },
        title = { Text(contactName) },
        text = { Column { phoneNumbers.forEach { Text(it) } } },
        confirmButton = { IconButton(onClick = onSend, content = ComposableSingletonsContactPreviewScreen.sendIcon) },
        dismissButton = { IconButton(onClick = onCancel, content = ComposableSingletonsContactPreviewScreen.cancelIcon) },
    )
}
