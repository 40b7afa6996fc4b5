/*
 * Cancels a media item's download by its mediaId, calling DownloadQueueManager directly without
 * launching a coroutine.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager

internal object CancelDownloadHandler : (MediaMetadataEntity) -> Unit {
    override fun invoke(media: MediaMetadataEntity) {
        DownloadQueueManager.cancel(media.mediaId)
    }
}
