/*
 * Handles a tap on an album image: in selection mode it toggles the message's selection, otherwise
 * it fills the viewer's shared states with the album items, start index and caption.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity

private class AlbumViewerOpener(val message: MessageEntity, val localPaths: List<String>, val isSelectionModeState: MutableState<Boolean>, val selectedMessageIds: SnapshotStateList<String>, val albumViewerItemsState: MutableState<List<AlbumMediaItem>>, val albumViewerStartIndexState: MutableState<Int>, val albumViewerCaptionState: MutableState<String?>) : (String) -> Unit {
    override fun invoke(url: String) {
        if (isSelectionModeState.value) {
            toggleSelection(selectedMessageIds, isSelectionModeState, message)
        } else {
            val albumStableKey = message.id
            albumViewerItemsState.value = localPaths.mapIndexed { i, path ->
                AlbumMediaItem(
                    url = path,
                    isVideo = false,
                    messageId = albumStableKey,
                    index = i
                )
            }
            // indexOf gives -1 when the tapped url is not in localPaths, so the clamp falls back
            // to 0; with paths [a, b, c] and url b the viewer starts at 1.
            albumViewerStartIndexState.value = localPaths.indexOf(url).coerceAtLeast(0)
            // Show the album's caption in the viewer.
            albumViewerCaptionState.value = message.text
        }
    }
}
