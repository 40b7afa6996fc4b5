/*
 * Queues every media item in its list for download inside one coroutine on the given scope, so
 * invoke returns at once while the items are queued in list order.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadAllAction(
    private val coroutineScope: CoroutineScope,
    private val mediaList: List<MediaMetadataEntity>
) {
    operator fun invoke() {
        coroutineScope.launch {
            mediaList.forEach { DownloadQueueManager.enqueueIfNeeded(it.mediaId) }
        }
    }
}
