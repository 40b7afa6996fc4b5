/*
 * Enqueues a thumbnail item's url on DownloadQueueManager in a coroutine and returns its Job.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.util.DownloadQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun enqueueThumbnailItem(scope: CoroutineScope, item: AlbumMediaItem) = scope.launch {
    DownloadQueueManager.enqueue(item.url)
}
