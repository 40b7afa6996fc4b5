/*
 * A zero-argument callback object that asks DownloadQueueManager to cancel the download keyed by
 * this voice media's id.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager

internal class CancelVoiceDownloadAction(
    private val voiceMedia: MediaMetadataEntity,
) : () -> Unit {
    override fun invoke() {
        DownloadQueueManager.cancel(voiceMedia.mediaId)
    }
}
