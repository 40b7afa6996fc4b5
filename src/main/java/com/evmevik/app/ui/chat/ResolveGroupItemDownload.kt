/*
 * Downloads one album item through the repository and, only on a success or skipped result, writes
 * its verified local URI into the given state. Exceptions from the repository calls propagate, but
 * the receiver flag is still reset.
 */
package com.evmevik.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.remote.db.MessageRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun MutableState<Boolean>.resolveGroupItemDownload(
    item: AlbumMediaItem,
    context: Context,
    resolvedLocalUri: MutableState<String>
) {
    try {
        val kind = if (item.isVideo) "video" else "image"
        val result = MessageRepository.ensureSingleGroupItemDownloaded(
            context,
            item.messageId,
            kind,
            item.url,
            item.index
        )
        // The repository returns a status string; only these two prefixes mean a local copy should
        // exist, so other results leave resolvedLocalUri unchanged.
        if (result.startsWith("SUCCESS") || result.startsWith("SKIPPED")) {
            val uri = MessageRepository.getVerifiedGroupItemLocalUri(context, item.messageId, item.url)
            resolvedLocalUri.value = uri
        }
    } finally {
        // Clear the downloading flag on the main thread even if the coroutine was cancelled
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            resetDownloadingState()
        }
    }
}
