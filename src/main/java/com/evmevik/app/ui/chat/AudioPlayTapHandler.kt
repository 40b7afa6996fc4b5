/*
 * Handles a tap on an audio message. In selection mode the tap toggles the message's selection.
 * Otherwise it launches a coroutine in the given scope that hands the audio's mediaId to
 * DownloadQueueManager.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.util.DownloadQueueManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AudioPlayTapHandler(
    private val message: MessageEntity,
    private val coroutineScope: CoroutineScope,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val audioState: DownloadState,
    private val audioMedia: MediaMetadataEntity
) : () -> Unit {
    override fun invoke() {
        // The mode flag is read at tap time, so one handler instance follows later mode changes.
        if (isSelectionModeState.value) toggleSelection(selectedMessageIds, isSelectionModeState, message)
        else coroutineScope.launch {
            // audioState is fixed at construction. FAILED routes to retry, and any other state
            // routes to enqueue.
            if (audioState == DownloadState.FAILED) audioMedia.mediaId.let { DownloadQueueManager.retry(it) }
            else DownloadQueueManager.enqueue(audioMedia.mediaId)
        }
    }
}
