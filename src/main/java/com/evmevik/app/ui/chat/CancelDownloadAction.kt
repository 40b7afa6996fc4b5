package com.evmevik.app.ui.chat

import com.evmevik.app.util.DownloadQueueManager

/**********
 * Cancels the queued download of a received video.
 **********/
internal class CancelDownloadAction(
    private val receivedVideoMediaId: String?
) : () -> Unit {
    /**********
     * Cancels only when a media id is present.
     **********/
    override fun invoke() {
        // The local copy lets the null check smart-cast; a null id makes this a no-op.
        val mediaId = receivedVideoMediaId
        if (mediaId != null) {
            DownloadQueueManager.cancel(mediaId)
        }
    }
}
