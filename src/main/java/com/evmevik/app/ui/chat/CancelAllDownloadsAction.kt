/*
 * Cancels, by media id, every download in the list given at construction, on the caller's thread.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager

internal class CancelAllDownloadsAction(private val mediaList: List<MediaMetadataEntity>) {
    operator fun invoke() {
        mediaList.forEach { DownloadQueueManager.cancel(it.mediaId) }
    }
}
