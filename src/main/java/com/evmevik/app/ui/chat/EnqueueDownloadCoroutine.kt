/*
 * Suspend block, launched by EnqueueDownloadHandler, that asks DownloadQueueManager to enqueue the
 * captured media item's download by its mediaId.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager

internal class EnqueueDownloadCoroutine(
    private val media: MediaMetadataEntity,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        DownloadQueueManager.enqueue(media.mediaId)
    }
}
