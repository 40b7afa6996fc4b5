/*
 * A zero-argument callback that, outside selection mode, launches a coroutine in the given scope
 * to enqueue this voice media's id with DownloadQueueManager; during selection mode invoking it
 * does nothing.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.DownloadQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VoiceDownloadAction(
    private val coroutineScope: CoroutineScope,
    private val isSelectionMode: MutableState<Boolean>,
    private val voiceMedia: MediaMetadataEntity,
) : () -> Unit {
    override fun invoke() {
        if (!isSelectionMode.value) {
            // Queue the voice note for download.
            coroutineScope.launch {
                DownloadQueueManager.enqueue(voiceMedia.mediaId)
            }
        }
    }
}
