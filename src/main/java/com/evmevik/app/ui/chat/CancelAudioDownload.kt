package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager

/** Creates the cancel callback for an audio download. */
internal fun createCancelAudioDownload(
    audioMedia: MediaMetadataEntity
): () -> Unit = {
    DownloadQueueManager.cancel(audioMedia.mediaId)
}
