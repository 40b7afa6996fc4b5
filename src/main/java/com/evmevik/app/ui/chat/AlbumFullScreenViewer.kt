package com.evmevik.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.evmevik.app.data.local.DownloadState

/**
 * The album viewer: the message's images and videos full screen, swiped through from [startIndex],
 * with the caption. A received item that is not saved yet offers its download.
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
                        state == DownloadState.FAILED -> TextButton(onClick = { fullScreenDownload2(scope, item) }) { Text("Retry", color = Color.White) }
                        else -> TextButton(onClick = { fullScreenDownload1(scope, item) }) { Text("Download", color = Color.White) }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss, content = ComposableSingletonsFullScreenImageViewer.`lambda-1`)
                Text("${pagerState.currentPage + 1} / ${items.size}", color = Color.White)
            }
            if (!caption.isNullOrBlank()) {
                Text(caption, color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).background(Color.Black.copy(alpha = 0.5f)).fillMaxWidth().padding(12.dp))
            }
        }
    }
}
