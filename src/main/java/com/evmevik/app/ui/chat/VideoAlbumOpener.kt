package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.MessageEntity

/**********
 * Opens the album viewer over a message's videos, or toggles selection while in selection mode.
 **********/
internal class VideoAlbumOpener(
    private val message: MessageEntity,
    private val videoMediaIds: List<String>,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val albumViewerItems: MutableState<List<AlbumMediaItem>>,
    private val albumViewerStartIndex: MutableState<Int>,
    private val albumViewerCaption: MutableState<String?>
) : (String) -> Unit {

    /**********
     * Builds one video item per media id and starts at the clicked one, falling back to the first.
     **********/
    override fun invoke(clickedUrl: String) {
        // In selection mode a tap only toggles this message, and the viewer state stays untouched.
        if (isSelectionMode.value) {
            toggleSelection(selectedMessageIds, isSelectionMode, message)
            return
        }
        // partIndex is each id's position in videoMediaIds, which is the same index the start
        // position uses.
        val items = videoMediaIds.mapIndexed { index, mediaUrl ->
            AlbumMediaItem(
                url = mediaUrl,
                isVideo = true,
                messageId = message.id,
                index = index
            )
        }
        albumViewerItems.value = items
        // indexOf gives -1 for an unknown url, which is clamped to 0. With duplicates the first
        // match wins; for ids [a, b], clicking b starts at 1.
        albumViewerStartIndex.value = videoMediaIds.indexOf(clickedUrl).coerceAtLeast(0)
        albumViewerCaption.value = message.text
    }
}
