/*
 * Callback that launches EnqueueDownloadCoroutine for a media item in the given scope and returns
 * without waiting for the enqueue.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import kotlinx.coroutines.launch

internal class EnqueueDownloadHandler(
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
) : (MediaMetadataEntity) -> Unit {
    override fun invoke(media: MediaMetadataEntity) {
        coroutineScope.launch(block = EnqueueDownloadCoroutine(media))
    }
}
