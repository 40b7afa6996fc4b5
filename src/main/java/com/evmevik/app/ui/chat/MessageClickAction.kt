/*
 * Handles a tap on a document message. In selection mode it toggles that message's selection;
 * otherwise it starts a coroutine that retries the download if it failed, or enqueues one for the
 * document's media id.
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

internal class MessageClickAction(
    private val message: MessageEntity,
    private val coroutineScope: CoroutineScope,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val docState: DownloadState,
    private val docMedia: MediaMetadataEntity
) {
    operator fun invoke() {
        // The early return keeps a tap made while selecting from also starting a download.
        if (isSelectionMode.value) { toggleSelection(selectedMessageIds, isSelectionMode, message); return }
        coroutineScope.launch {
            // docState is the value captured when this object was built, not one read at tap time.
            if (docState == DownloadState.FAILED) DownloadQueueManager.retry(docMedia.mediaId)
            else DownloadQueueManager.enqueue(docMedia.mediaId)
        }
    }
}
