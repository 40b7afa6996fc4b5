package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**********
 * Enqueues downloads for received videos that still need them.
 **********/
internal class EnqueueMissingVideosAction(
    private val coroutineScope: CoroutineScope,
    private val receivedVideoMediaList: List<MediaMetadataEntity>
) : () -> Unit {
    /**********
     * Enqueues each media id in turn on the given scope.
     **********/
    override fun invoke() {
        // One coroutine walks the whole list in order, so an exception stops the ids after it. An
        // empty list launches a coroutine that does nothing.
        coroutineScope.launch {
            receivedVideoMediaList.forEach { mediaMetadata ->
                DownloadQueueManager.enqueueIfNeeded(mediaMetadata.mediaId)
            }
        }
    }
}
