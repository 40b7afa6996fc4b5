/*
 * Shows a data settings screen where the user chooses, for mobile data and for Wi-Fi, which media
 * kinds download automatically. Each connection row reads the current choices from
 * AutoDownloadPreference and summarises them, and tapping a row sets selectedType, which opens a
 * dialog with one checkbox per media kind. Every toggle writes straight through to
 * AutoDownloadPreference.setEnabled, so there is no separate save step, and closing the dialog
 * only clears selectedType. The summaries are recomputed whenever the screen recomposes, such as
 * when selectedType changes back to null.
 */
package com.evmevik.app.ui.chatlist

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evmevik.app.util.AutoDownloadPreference

@Composable
fun DataSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Null means no dialog is showing. A non-null value names the connection type whose dialog is
    // open.
    var selectedType by remember { mutableStateOf<AutoDownloadPreference.ConnectionType?>(null) }

    // Sends the system back gesture to the same onBack callback as the toolbar arrow.
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
            Text("Data", style = MaterialTheme.typography.titleLarge)
        }
        HorizontalDivider()

        Text(
            "Media auto-download",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )

        // The label strings here are repeated as the dialog titles further down, so a wording
        // change must be made in both places.
        listOf(
            AutoDownloadPreference.ConnectionType.MOBILE to "When using mobile data",
            AutoDownloadPreference.ConnectionType.WIFI to "When connected on Wi-Fi"
        ).forEach { (type, label) ->
            val enabled = AutoDownloadPreference.MediaKind.values()
                .filter { AutoDownloadPreference.isEnabled(context, type, it) }
            // The enabled list above is read fresh from preferences on each composition. Tapping
            // anywhere in this row opens the dialog for this row's type.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { selectedType = type }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(label, style = MaterialTheme.typography.bodyLarge)
                    // An empty list shows "None". With only IMAGE and VOICE enabled, the summary
                    // reads "Photos, Voice notes", in the order that MediaKind.values() returns.
                    Text(
                        if (enabled.isEmpty()) "None" else enabled.joinToString(", ") { it.displayName() },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Icon(Icons.Default.ChevronRight, contentDescription = null)
            }
        }
    }

    // The dialog exists only while selectedType is non-null, and type is that captured value.
    selectedType?.let { type ->
        val title = when (type) {
            AutoDownloadPreference.ConnectionType.MOBILE -> "When using mobile data"
            AutoDownloadPreference.ConnectionType.WIFI -> "When connected on Wi-Fi"
            else -> ""
        }
        // Dismissing and pressing Done both just clear selectedType. There is nothing to confirm
        // or roll back, because each toggle has already been stored.
        AlertDialog(
            onDismissRequest = { selectedType = null },
            confirmButton = { TextButton(onClick = { selectedType = null }) { Text("Done") } },
            title = { Text(title) },
            text = {
                Column {
                    // Each kind remembers its own checked state, keyed on kind and type and seeded
                    // from the stored preference. The box therefore flips at once without waiting
                    // to re-read storage.
                    AutoDownloadPreference.MediaKind.values().forEach { kind ->
                        val checked = remember(kind, type) { mutableStateOf(AutoDownloadPreference.isEnabled(context, type, kind)) }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The local state is flipped first so that setEnabled receives
                                    // the new value. The row click and the Checkbox callback do
                                    // the same two steps, so tapping the label or the box gives
                                    // the same result.
                                    checked.value = !checked.value
                                    AutoDownloadPreference.setEnabled(context, type, kind, checked.value)
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = checked.value,
                                onCheckedChange = {
                                    checked.value = it
                                    AutoDownloadPreference.setEnabled(context, type, kind, it)
                                }
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(kind.displayName())
                        }
                    }
                }
            }
        )
    }
}

/**
 * Gives the user-facing label for each media kind, used both in the row summaries and beside each
 * checkbox.
 */
private fun AutoDownloadPreference.MediaKind.displayName(): String = when (this) {
    AutoDownloadPreference.MediaKind.IMAGE -> "Photos"
    AutoDownloadPreference.MediaKind.VIDEO -> "Videos"
    AutoDownloadPreference.MediaKind.AUDIO -> "Audio"
    AutoDownloadPreference.MediaKind.VOICE -> "Voice notes"
    AutoDownloadPreference.MediaKind.DOCUMENT -> "Documents"
}
