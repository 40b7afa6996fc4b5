/*
 * Handles a tap on one media item of a message's album. While selection mode is on, the tap
 * toggles the message's selection instead. Otherwise it fills the shared album-viewer state with
 * every item of mediaList, the tapped index as the start index and the message text as the
 * caption.
 */
package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.data.local.MessageEntity

internal class MediaItemClickHandler(
    private val message: MessageEntity,
    private val mediaList: List<MediaMetadataEntity>,
    private val isSelectionMode: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedMessageIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val albumViewerItems: androidx.compose.runtime.MutableState<List<AlbumMediaItem>>,
    private val albumViewerStartIndex: androidx.compose.runtime.MutableState<Int>,
    private val albumViewerCaption: androidx.compose.runtime.MutableState<String?>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        if (isSelectionMode.value) {
            toggleSelection(
                selectedMessageIds = selectedMessageIds,
                isSelectionMode = isSelectionMode,
                message = message,
            )
            // Returning here keeps a tap in selection mode from also opening the viewer.
            return
        }

        // Each item gets isVideo false and its list position as index, so a three-item list gives
        // indexes 0, 1 and 2, and tapping the second one sets the start index to 1.
        albumViewerItems.value =
            mediaList.mapIndexed { itemIndex, media ->
                AlbumMediaItem(
                    url = media.remoteUrl,
                    isVideo = false,
                    messageId = message.id,
                    index = itemIndex,
                )
            }
        albumViewerStartIndex.value = index
        albumViewerCaption.value = message.text
    }
}
