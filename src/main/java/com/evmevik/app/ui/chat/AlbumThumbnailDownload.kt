/*
 * Queues a thumbnail item's url for download in a coroutine and returns the launched Job.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.util.DownloadQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun downloadThumbnailItem(scope: CoroutineScope, item: AlbumMediaItem) = scope.launch {
    DownloadQueueManager.enqueue(item.url)
}
