package com.evmevik.app.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.FileProvider

import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MessageEntity

import java.io.File

/**
 * Shares a single message's underlying file via the system chooser, or
 * falls back to text-share for text messages. Files are served through a
 * FileProvider so any receiving app gets a temporary read grant rather than a
 * raw file:// URI.
 */
internal class SelectedMessageShare(
    private val single: MessageEntity?,
    private val context: Context,
    private val selectedEntities: List<MessageEntity>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val showOverflowMenu: MutableState<Boolean>,
    private val isSelectionMode: MutableState<Boolean>,
) {
    suspend fun share() {
        val localPath = resolveLocalPath()
        // Only a single non-text message with a resolved local path shares a file; with no path it
        // falls through to the toast.
        if (single != null && single.messageType != "text" && !localPath.isNullOrBlank()) {
            val mime = when (single.messageType) {
                "image" -> "image/*"
                "video" -> "video/*"
                "audio", "voice" -> "audio/*"
                else -> "*/*"
            }
            var parsedUri = Uri.parse(localPath)
            // Convert file:// URIs to content:// URIs through the FileProvider
            // so other apps can read them.
            if (parsedUri.scheme == "file") {
                // FileProvider throws IllegalArgumentException if the file is outside its
                // configured paths.
                parsedUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    File(parsedUri.path ?: ""),
                )
            }
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, parsedUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, "Share via"))
        } else if (single != null && single.messageType != "text") {
            // Non-text message whose media isn't downloaded yet.
            Toast.makeText(
                context,
                "This hasn't been downloaded yet - open it first, then try sharing again",
                Toast.LENGTH_LONG,
            ).show()
        } else {
            // Text: share the selected messages' texts joined together.
            val combinedText = selectedEntities.mapNotNull { it.text }.joinToString("\n\n")
            // Reached when there is no single message or it is text; null texts are dropped, the
            // rest separated by a blank line.
            val sourceIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, combinedText)
            }
            context.startActivity(Intent.createChooser(sourceIntent, "Share via"))
        }
        // Runs on every branch, including the toast, so retrying needs a new selection.
        showOverflowMenu.value = false
        isSelectionMode.value = false
        selectedMessageIds.clear()
    }

    private suspend fun resolveLocalPath(): String? {
        // Prefer the locally saved URI when present.
        single?.localSavedUri?.takeIf { it.isNotBlank() }?.let { return it }
        val base = when {
            single?.messageType == "image" || single?.messageType == "video" -> {
                val messageId = single.id
                val database = HalaDatabase.getInstance(context)
                // Only the message's first media row is considered.
                val mediaId = database.mediaMetadataDao()
                    .getAllForMessage(messageId).firstOrNull()?.mediaId
                mediaId?.let { database.downloadJobDao().getByMediaId(it) }
            }
            else -> {
                // Voice/audio/document have a media URL on the message
                // row; read the download state row keyed on that URL.
                val mediaId = when (single?.messageType) {
                    "audio", "voice" -> single?.voiceUrl ?: single?.audioUrl
                    "document" -> single?.documentUrl
                    else -> null
                }
                mediaId?.let { HalaDatabase.getInstance(context).downloadJobDao().getByMediaId(it) }
            }
        }
        // Any state other than DOWNLOADED yields null, so share() shows the not-downloaded toast.
        return base?.takeIf { it.state == DownloadState.DOWNLOADED }?.localPath
    }
}
