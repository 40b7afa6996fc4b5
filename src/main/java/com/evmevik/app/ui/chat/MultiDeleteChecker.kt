/*
 * Collects the deduplicated media ids of the selected messages and checks their download jobs,
 * then sets the downloaded flag before opening the delete dialog.
 */
package com.evmevik.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.HalaDatabase

/**
 * Checks whether any of the selected messages have downloaded media.
 * Used by the multi-select Delete action to offer "delete from device too"
 * when relevant.
 */
internal class MultiDeleteChecker(
    private val context: Context,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val multiDeleteHasDownloadedMedia: MutableState<Boolean>,
    private val showMultiDeleteDialog: MutableState<Boolean>,
) {
    suspend fun checkForDownloadedMedia() {
        val database = HalaDatabase.getInstance(context)
        // Copies the selection so the suspending queries below work on a fixed list.
        val messageIds = selectedMessageIds.toList()
        val allMediaIds = messageIds.flatMap { id ->
            database.mediaMetadataDao().getAllForMessage(id).map { it.mediaId }
        }.distinct()
        // With no media there are no jobs to look up, so the flag is cleared and the dialog still
        // opens.
        if (allMediaIds.isEmpty()) {
            multiDeleteHasDownloadedMedia.value = false
            showMultiDeleteDialog.value = true
            return
        }
        val jobs = database.downloadJobDao().getAllForMediaIds(allMediaIds)
        // One downloaded job is enough: one of three downloaded gives true.
        multiDeleteHasDownloadedMedia.value =
            jobs.any { it.state == DownloadState.DOWNLOADED }
        showMultiDeleteDialog.value = true
    }
}
