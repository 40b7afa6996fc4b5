package com.evmevik.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.SendItemState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The album viewer: the message's images and videos full screen, swiped through from [startIndex],
 * with the caption and a strip of thumbnails. A received item that is not saved yet offers its
 * download; an item of the user's own album still uploading, its cancel or retry.
 */
@Composable
fun AlbumFullScreenViewer(
    items: List<AlbumMediaItem>,
    startIndex: Int,
    caption: String?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lookup = remember(context) { MediaStateLookup(context) }
    val pagerState = rememberPagerState(initialPage = startIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))) { items.size }
    // The user's own album: each item's upload, by its index in the message.
    val messageId = items.firstOrNull()?.messageId.orEmpty()
    val sendItems = remember(messageId) { HalaDatabase.getInstance(context).sendItemDao().observeItemsForMessage(messageId) }
        .collectAsState(initial = emptyList())
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BackHandler(onBack = onDismiss)
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val item = items[page]
                val (state, localPath) = if (item.isRemoteMedia) lookup.invoke(item.url) else DownloadState.DOWNLOADED to item.url
                val shown = if (state == DownloadState.DOWNLOADED) localPath ?: item.url else null
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    when {
                        shown != null && item.isVideo -> InAppVideoPlayer(videoUrl = shown, modifier = Modifier.fillMaxSize())
                        shown != null -> AsyncImage(model = shown, contentDescription = "Album item ${page + 1}",
                            contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                        state == DownloadState.QUEUED || state == DownloadState.DOWNLOADING -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = Color.White)
                            TextButton(onClick = CancelDownloadAction(item.url)) { Text("Cancel", color = Color.White) }
                        }
                        state == DownloadState.FAILED -> TextButton(onClick = { retryFullScreenItem(scope, item) }) { Text("Retry", color = Color.White) }
                        else -> TextButton(onClick = { downloadFullScreenItem(scope, item) }) { Text("Download", color = Color.White) }
                    }
                    val send = sendItems.value.firstOrNull { it.index == item.index }?.takeIf { !item.isRemoteMedia }
                    val sendModifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                    when (send?.state) {
                        SendItemState.PENDING, SendItemState.UPLOADING ->
                            TextButton(onClick = { cancelSend(scope, context, send) }, sendModifier) { Text("Cancel upload", color = Color.White) }
                        SendItemState.FAILED, SendItemState.CANCELLED ->
                            TextButton(onClick = { retrySend(scope, context, send) }, sendModifier) { Text("Retry upload", color = Color.White) }
                        else -> {}
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss, content = ComposableSingletonsFullScreenImageViewer.closeIcon)
                Text("${pagerState.currentPage + 1} / ${items.size}", color = Color.White)
            }
            Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                if (items.size > 1) {
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        items.forEachIndexed { i, item ->
                            AlbumThumbnail(item, i + 1, i == pagerState.currentPage, lookup, scope) { scope.launch { pagerState.animateScrollToPage(i) } }
                        }
                    }
                }
                if (!caption.isNullOrBlank()) {
                    Text(caption, color = Color.White, modifier = Modifier.background(Color.Black.copy(alpha = 0.5f)).fillMaxWidth().padding(12.dp))
                }
            }
        }
    }
}

/** One item of the viewer's thumbnail strip: the saved copy, else its download, progress or retry; a tap shows its page. */
@Composable
private fun AlbumThumbnail(item: AlbumMediaItem, number: Int, isCurrent: Boolean, lookup: MediaStateLookup, scope: CoroutineScope, onClick: () -> Unit) {
    val (state, localPath) = if (item.isRemoteMedia) lookup.invoke(item.url) else DownloadState.DOWNLOADED to item.url
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier = Modifier.size(56.dp).clip(shape).background(Color.DarkGray)
            .border(if (isCurrent) 2.dp else 0.dp, Color.White, shape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        when {
            state == DownloadState.DOWNLOADED && item.isVideo -> Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Color.White)
            state == DownloadState.DOWNLOADED ->
                AsyncImage(model = localPath ?: item.url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            state == DownloadState.QUEUED || state == DownloadState.DOWNLOADING -> CircularProgressIndicator(color = Color.White, modifier = Modifier.size(24.dp))
            state == DownloadState.FAILED -> IconButton(onClick = { retryThumbnailItem(scope, item) }) {
                Icon(Icons.Filled.Refresh, contentDescription = "Retry item $number", tint = Color.White)
            }
            else -> IconButton(onClick = { downloadThumbnailItem(scope, item) }) {
                Icon(Icons.Filled.Download, contentDescription = "Download item $number", tint = Color.White)
            }
        }
    }
}
