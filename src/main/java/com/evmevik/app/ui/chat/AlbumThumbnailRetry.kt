/*
 * Retries a thumbnail download by enqueueing its url again and returns the Job.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.util.DownloadQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun retryThumbnailItem(scope: CoroutineScope, item: AlbumMediaItem) = scope.launch {
    DownloadQueueManager.enqueue(item.url)
}
