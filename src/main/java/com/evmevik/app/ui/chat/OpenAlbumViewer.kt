/*
 * Builds the grid cell click handler. In selection mode a click toggles the message's selection.
 * Otherwise it fills the album viewer state with every grid source, the clicked position and the
 * caption.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

/** Creates the onCellClick lambda for the album viewer dialog. */
internal fun createOpenAlbumViewer(
    message: MessageEntity,
    gridSourceUrls: List<String>,
    isSelectionMode: MutableState<Boolean>,
    selectedMessageIds: SnapshotStateList<String>,
    albumViewerItems: MutableState<List<AlbumMediaItem>>,
    albumViewerStartIndex: MutableState<Int>,
    albumViewerCaption: MutableState<String?>
): (clickedIndex: Int) -> Unit = { clickedIndex ->
    val isSelection = isSelectionMode.value
    if (isSelection) {
        toggleSelection(selectedMessageIds, isSelectionMode, message)
    } else {
        // Items keep the order of gridSourceUrls, so the clicked cell index can be used directly
        // as the start index below.
        albumViewerItems.value =
            gridSourceUrls.mapIndexed { i, path ->
                AlbumMediaItem(path, false, messageId = message.id, index = i)
            }
        albumViewerStartIndex.value = clickedIndex
        albumViewerCaption.value = message.text
    }
}
