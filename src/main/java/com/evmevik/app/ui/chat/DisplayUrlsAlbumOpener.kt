package com.evmevik.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.util.SyncDebugLog

/**********
 * Opens the album viewer over a message's display urls, or toggles selection while in selection mode.
 **********/
internal class DisplayUrlsAlbumOpener(
    private val message: MessageEntity,
    private val displayUrls: List<String>,
    private val context: Context,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val albumViewerItems: MutableState<List<AlbumMediaItem>>,
    private val albumViewerStartIndex: MutableState<Int>,
    private val albumViewerCaption: MutableState<String?>
) : (String) -> Unit {

    /**********
     * Logs the built items before updating the viewer state; starts at the clicked url, falling back to the first.
     **********/
    override fun invoke(clickedUrl: String) {
        // Selection mode takes priority: the tap toggles this message and the viewer is not
        // opened.
        if (isSelectionMode.value) {
            toggleSelection(selectedMessageIds, isSelectionMode, message)
            return
        }
        // Every display url becomes a video item, with partIndex set to its position in
        // displayUrls.
        val newItems = displayUrls.mapIndexed { index, mediaUrl ->
            AlbumMediaItem(
                url = mediaUrl,
                isVideo = true,
                messageId = message.id,
                index = index
            )
        }
        // Logged before the state writes. mapIndexed keeps the size, so both logged sizes are
        // always equal.
        SyncDebugLog.log(
            context,
            "ALBUM_VIEWER_DEBUG Q1_CALLER_SET messageId=${message.id} " +
                "displayUrlsSize=${displayUrls.size} newItemsSize=${newItems.size}"
        )
        albumViewerItems.value = newItems
        // A url not in the list gives -1, which is clamped to 0, so the viewer opens at the first
        // item.
        albumViewerStartIndex.value = displayUrls.indexOf(clickedUrl).coerceAtLeast(0)
        albumViewerCaption.value = message.text
    }
}
