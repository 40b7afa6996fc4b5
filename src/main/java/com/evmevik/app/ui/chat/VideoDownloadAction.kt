package com.evmevik.app.ui.chat

import com.evmevik.app.util.DownloadQueueManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**********
 * Starts a queued download for a received video.
 **********/
internal class VideoDownloadAction(
    private val receivedVideoMediaId: String?,
    private val coroutineScope: CoroutineScope
) : () -> Unit {
    /**********
     * Enqueues the media id on the given scope when one is present.
     **********/
    override fun invoke() {
        // Copied into a local so the null check smart-casts; a null id launches nothing.
        val mediaId = receivedVideoMediaId
        if (mediaId != null) {
            // Launched instead of called directly, so invoke returns at once and the work follows
            // the given scope's lifetime.
            coroutineScope.launch {
                DownloadQueueManager.enqueue(mediaId)
            }
        }
    }
}
