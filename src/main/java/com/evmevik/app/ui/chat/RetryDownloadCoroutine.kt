/*
 * Suspend block, launched by RetryDownloadHandler, that asks DownloadQueueManager to retry the
 * captured media item's download by its mediaId.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager

internal class RetryDownloadCoroutine(
    private val media: MediaMetadataEntity,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        DownloadQueueManager.retry(media.mediaId)
    }
}
