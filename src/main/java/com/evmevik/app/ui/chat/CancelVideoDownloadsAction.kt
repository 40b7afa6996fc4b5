package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager

/**********
 * Cancels the downloads of received videos.
 **********/
internal class CancelVideoDownloadsAction(
    private val receivedVideoMediaList: List<MediaMetadataEntity>
) : () -> Unit {
    /**********
     * Cancels every media id in the list.
     **********/
    override fun invoke() {
        // Runs on the caller's thread with no scope, so every id is cancelled before invoke
        // returns.
        receivedVideoMediaList.forEach { mediaMetadata ->
            DownloadQueueManager.cancel(mediaMetadata.mediaId)
        }
    }
}
