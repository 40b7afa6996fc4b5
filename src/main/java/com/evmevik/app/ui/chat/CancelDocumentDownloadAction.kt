package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager

/** Cancels the download of the document identified by [docMedia]'s media id. */
internal class CancelDocumentDownloadAction(
    private val docMedia: MediaMetadataEntity
) : () -> Unit {
    override fun invoke() {
        // mediaId is read when the action runs, not when constructed.
        DownloadQueueManager.cancel(docMedia.mediaId)
    }
}
