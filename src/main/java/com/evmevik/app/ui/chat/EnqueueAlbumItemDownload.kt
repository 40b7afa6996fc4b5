/*
 * Queues a download for one album media item, passing only its URL.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.util.DownloadQueueManager

suspend fun enqueueAlbumItemDownload(item: AlbumMediaItem) {
    DownloadQueueManager.enqueue(item.url)
}
