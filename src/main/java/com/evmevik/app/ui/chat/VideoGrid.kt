package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What a video tile plays: the saved copy once downloaded, else nothing for a received video. */
internal fun displayUrl(url: String, state: DownloadState?, localPath: String?): String? =
    if (state == DownloadState.DOWNLOADED && localPath != null) localPath else null

/**
 * The videos of a message as tiles. Received ones show their thumbnail with download, progress
 * and cancel; once saved, and for the user's own [localPaths], a tap opens them in the album viewer.
 * A received group has Download all and Cancel all; a saved video whose file is gone says so.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun VideoGrid(
    message: MessageEntity,
    ctx: Context,
    scope: CoroutineScope,
    isMine: Boolean,
    mediaList: List<MediaMetadataEntity>,
    localPaths: List<String>,
    videoRefresh: Long?,
    isSelectionMode: MutableState<Boolean>,
    selectedMessageIds: SnapshotStateList<String>,
    albumViewerItems: MutableState<List<AlbumMediaItem>>,
    albumViewerStartIndex: MutableState<Int>,
    albumViewerCaption: MutableState<String?>,
    onLongPress: () -> Unit,
) {
    val lookup = remember(ctx) { MediaStateLookup(ctx) }
    val states = mediaList.map { lookup.invoke(it.mediaId) }
    val thumbnailOf = remember(mediaList) { VideoThumbnailLookup(mediaList.mapNotNull { m -> m.thumbnailUrl?.let { m.mediaId to it } }.toMap()) }
    // A saved video whose file is gone from the device.
    val deleted = remember(message.id) { mutableStateOf(false) }
    mediaList.singleOrNull()?.let { single ->
        val singleState = remember(single.mediaId) { MessageRepository.observeMedia(ctx, single.mediaId) }
            .collectAsState(MessageRepository.getCachedMediaState(single.mediaId))
        LaunchedEffect(singleState.value?.state, singleState.value?.localPath) { updateSingleVideoDeleted(ctx, singleState, deleted) }
    }
    // A received message whose video rows Room does not hold yet: their URLs from the server, with
    // Retry, fetched again when a new video row comes in (videoRefresh).
    val serverUrls = remember(message.id) { mutableStateOf(emptyList<String>()) }
    val fetchExhausted = remember(message.id) { mutableStateOf(false) }
    val fromServer = !isMine && mediaList.isEmpty()
    if (fromServer) {
        val savedHere = remember(message.id) { mutableStateOf(false) }
        LaunchedEffect(message.id) { loadVideoUrls(ctx, message, serverUrls, savedHere, deleted, fetchExhausted) }
        LaunchedEffect(videoRefresh) { refreshVideoUrls(videoRefresh, isMine, message, serverUrls) }
    }
    if (deleted.value) {
        Text("This video is no longer available", fontStyle = FontStyle.Italic,
            modifier = Modifier.combinedClickable(onClick = NoOpAction, onLongClick = onLongPress))
        return
    }
    val urls = serverUrls.value.ifEmpty { localPaths }
    if (fromServer && urls.isEmpty()) {
        if (fetchExhausted.value) TextButton(onClick = remember(message.id) { StartVideoFetch(scope, fetchExhausted, message, serverUrls) }) { Text("Retry") }
        else CircularProgressIndicator()
        return
    }
    val displayUrls = if (mediaList.isEmpty()) urls
    else mediaList.mapIndexed { i, media -> VideoGridDisplayUrlRef(media.mediaId, states[i].first, states[i].second) }
    // Received videos open by media id, which the viewer resolves to the saved copy; own ones by path.
    val open = if (mediaList.isEmpty()) {
        DisplayUrlsAlbumOpener(message, urls, ctx, isSelectionMode, selectedMessageIds, albumViewerItems, albumViewerStartIndex, albumViewerCaption)
    } else {
        VideoAlbumOpener(message, mediaList.map { it.mediaId }, isSelectionMode, selectedMessageIds, albumViewerItems, albumViewerStartIndex, albumViewerCaption)
    }
    val size = if (displayUrls.size == 1) 220.dp else 110.dp
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        displayUrls.indices.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                row.forEach { i ->
                    val media = mediaList.getOrNull(i)
                    val state = states.getOrNull(i)?.first
                    val url = media?.let { VideoTileDisplayUrlRef(it.mediaId, state, states[i].second) } ?: displayUrls[i]
                    Box(
                        modifier = Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(Color.DarkGray)
                            .combinedClickable(onClick = { if (url != null || isSelectionMode.value) open(media?.mediaId ?: displayUrls[i] ?: "") }, onLongClick = onLongPress),
                        contentAlignment = Alignment.Center,
                    ) {
                        VideoThumbnail(ctx, thumbnailOf(media?.mediaId ?: displayUrls[i].orEmpty()), url)
                        when {
                            url != null -> Icon(Icons.Filled.PlayArrow, contentDescription = "Play video", tint = Color.White)
                            state == DownloadState.QUEUED || state == DownloadState.DOWNLOADING -> {
                                CircularProgressIndicator(color = Color.White)
                                IconButton(onClick = CancelDownloadAction(media?.mediaId)) {
                                    Icon(Icons.Filled.Close, contentDescription = "Cancel download", tint = Color.White)
                                }
                            }
                            else -> IconButton(
                                onClick = if (state == DownloadState.FAILED) { { RetryDownloadHandler(scope)(media!!) } }
                                else VideoDownloadAction(media?.mediaId, scope)
                            ) {
                                Icon(Icons.Filled.Download, contentDescription = "Download video", tint = Color.White)
                            }
                        }
                    }
                }
            }
        }
        // A group of received videos: Download all, and Cancel all while any is on its way, until every one is saved.
        if (mediaList.size > 1 && !rememberAllDownloaded(mediaList)) Row {
            TextButton(onClick = remember(mediaList) { EnqueueMissingVideosAction(scope, mediaList) }) { Text("Download all") }
            if (states.any { it.first == DownloadState.QUEUED || it.first == DownloadState.DOWNLOADING }) {
                TextButton(onClick = remember(mediaList) { CancelVideoDownloadsAction(mediaList) }) { Text("Cancel all") }
            }
        }
    }
}

/** The server's thumbnail, or a frame of the saved video, kept in [videoThumbCache]. */
@Composable
private fun VideoThumbnail(ctx: Context, thumbnailUrl: String?, localUrl: String?) {
    if (thumbnailUrl != null) {
        AsyncImage(model = thumbnailUrl, contentDescription = null, contentScale = ContentScale.Crop)
        return
    }
    if (localUrl == null) return
    val frame = remember(localUrl) { mutableStateOf(videoThumbCache[localUrl]) }
    LaunchedEffect(localUrl) {
        if (frame.value == null) {
            frame.value = withContext(Dispatchers.IO) { extractVideoFrame(ctx, localUrl) }?.also { videoThumbCache[localUrl] = it }
        }
    }
    frame.value?.let { androidx.compose.foundation.Image(it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop) }
}
