package com.evmevik.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.remote.db.MessageRepository
import java.io.File

/**
 * Sets isSingleVideoDeleted to true when a downloaded video's file or content URI is missing,
 * empty or unreadable.
 */
internal suspend fun updateSingleVideoDeleted(
    context: Context,
    newVideoUiState: State<MessageRepository.MediaUiState?>,
    isSingleVideoDeleted: MutableState<Boolean>,
) {
    // Not downloaded or no local path: not counted as deleted.
    if (newVideoUiState.value?.state != DownloadState.DOWNLOADED ||
        newVideoUiState.value?.localPath == null
    ) {
        isSingleVideoDeleted.value = false
        return
    }
    val deleted = try {
        val path = newVideoUiState.value!!.localPath!!
        val uri = Uri.parse(path)
        if (uri.scheme == "file") {
            // Local file: deleted if missing or empty
            val file = File(uri.path ?: "")
            // A URI without a path gives File(""), which does not exist, so it counts as deleted.
            !file.exists() || file.length() <= 0L
        } else {
            // Content URI: deleted if it can't be opened or is empty
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                pfd.statSize <= 0L
            } ?: true
        }
    } catch (_: Exception) {
        // The file could not be checked, so it is treated as deleted
        true
    }
    isSingleVideoDeleted.value = deleted
}
