/*
 * Handles a tap on a message's single-video media. In selection mode, the tap goes to
 * toggleSelection. Otherwise, the video is written into the shared album viewer state.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository

/**
 * A no-argument function object, so it can be passed as a click handler; it writes only to the
 * state objects it was given.
 */
internal class MessageMediaClick(
    private val message: MessageEntity,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val newVideoUiState: State<MessageRepository.MediaUiState?>,
    private val albumViewerItems: MutableState<List<AlbumMediaItem>>,
    private val albumViewerStartIndex: MutableState<Int>,
    private val albumViewerCaption: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (isSelectionMode.value) {
            toggleSelection(
                selectedMessageIds = selectedMessageIds,
                isSelectionMode = isSelectionMode,
                message = message,
            )
            // Returning here keeps a selection-mode tap from also opening the viewer.
            return
        }
        // Open the video alone in the album viewer.
        albumViewerItems.value = listOf(
            AlbumMediaItem(
                url = newVideoUiState.value!!.localPath!!,
                isVideo = true,
                messageId = message.id,
                index = 0,
            ),
        )
        // The single item is at index 0, so the viewer starts on it; the message text, possibly
        // null, becomes the caption.
        albumViewerStartIndex.value = 0
        albumViewerCaption.value = message.text
    }
}
