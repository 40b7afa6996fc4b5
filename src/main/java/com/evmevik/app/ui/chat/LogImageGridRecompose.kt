/*
 * Writes one debug log line describing the sizes of a message's image grid sources, for tracing
 * when the grid recomposes.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.util.SyncDebugLog

/** IMAGE_GRID_RECOMPOSE: logs the image grid's source sizes for a message. */
internal fun logImageGridRecompose(
    context: Context,
    message: MessageEntity,
    localPathsForAlbum: List<String>?,
    gridSourceUrls: List<String>,
    imageUrls: MutableState<List<String>>
) {
    // A null album path list is logged as size -1, so it is told apart from an empty list of size
    // 0.
    SyncDebugLog.log(
        context,
        "IMAGE_GRID_RECOMPOSE messageId=${message.id} " +
        "allLocalMediaPathsIsNull=${message.allLocalMediaPaths == null} " +
        "localPathsForAlbumSize=${localPathsForAlbum?.size ?: -1} " +
        "imageUrlsSize=${imageUrls.value.size} " +
        "gridSourceUrlsSize=${gridSourceUrls.size}"
    )
}
