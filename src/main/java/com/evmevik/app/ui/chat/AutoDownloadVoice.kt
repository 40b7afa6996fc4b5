/*
 * Enqueues a voice message's media id in DownloadQueueManager only when its state is
 * NOT_DOWNLOADED and autoDownload returns true for voice media on the given connection type.
 */
package com.evmevik.app.ui.chat

import android.content.Context

import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.AutoDownloadPreference
import com.evmevik.app.util.DownloadQueueManager

internal suspend fun autoDownloadVoice(
    voiceRealState: DownloadState,
    voiceMedia: MediaMetadataEntity,
    context: Context,
    currentConnectionType: AutoDownloadPreference.ConnectionType,
) {
    // The state is checked first, so any other state is never enqueued and autoDownload is not
    // called for it.
    if (voiceRealState == DownloadState.NOT_DOWNLOADED && 
        autoDownload(context, currentConnectionType, AutoDownloadPreference.MediaKind.VOICE)) {
        DownloadQueueManager.enqueue(voiceMedia.mediaId)
    }
}
