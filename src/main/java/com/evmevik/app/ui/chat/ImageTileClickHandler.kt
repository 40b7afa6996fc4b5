/*
 * Handles a tap on one image tile of a message. It logs the tap, then either toggles selection or
 * opens the album viewer. Opening the viewer fills three shared states with the message's images,
 * the tapped position and the caption.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.util.SyncDebugLog

/**
 * Handler for image tile click
 */
class ImageTileClickHandler(
    private val context: Context,
    private val message: MessageEntity,
    private val localPaths: List<String>,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val albumViewerItemsState: MutableState<List<AlbumMediaItem>>,
    private val albumViewerStartIndexState: MutableState<Int>,
    private val albumViewerCaptionState: MutableState<String?>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        SyncDebugLog.log(context, "IMAGE_TILE_CLICK messageId=${message.id} index=$index isSelectionMode=${isSelectionModeState.value} localPathsSize=${localPaths.size}")
        // Selection mode takes priority, so a tap while selecting never opens the viewer.
        if (isSelectionModeState.value) {
            toggleSelection(selectedMessageIds, isSelectionModeState, message)
        } else {
            // Use grouped images from the same message
            val albumItems = localPaths.mapIndexed { i, path ->
                AlbumMediaItem(
                    messageId = message.id,
                    url = path,
                    isVideo = false,
                    index = i
                )
            }
            albumViewerItemsState.value = albumItems
            // The tapped index is stored as given; with three images, tapping the second tile
            // passes 1.
            albumViewerStartIndexState.value = index
            albumViewerCaptionState.value = message.text
            // Reads the count back from the state just written, so the log shows what the viewer
            // will receive.
            SyncDebugLog.log(context, "ALBUM_VIEWER_ITEMS_SET count=${albumViewerItemsState.value?.size} startIndex=$index")
        }
    }
}
