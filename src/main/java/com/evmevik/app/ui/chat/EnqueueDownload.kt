/*
 * Suspending wrapper that passes the captured media's mediaId to DownloadQueueManager.enqueue, so
 * it must be called from a coroutine.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager

internal class EnqueueDownload(
    private val audioMedia: MediaMetadataEntity
) {
    suspend fun invoke() { DownloadQueueManager.enqueue(audioMedia.mediaId) }
}
