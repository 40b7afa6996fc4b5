/*
 * Passes the full-screen item's url to DownloadQueueManager in a new coroutine and returns its
 * Job.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.util.DownloadQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun queueFullScreenItemUrl(scope: CoroutineScope, item: AlbumMediaItem) = scope.launch {
    DownloadQueueManager.enqueue(item.url)
}
