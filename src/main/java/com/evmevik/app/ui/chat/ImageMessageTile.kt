/*
 * Draws chat image messages from their download status, which each composable reads by collecting
 * a MessageRepository flow for one media id or a set of them. ImageMessageTileContent turns one
 * item's state into a drawing: the saved image, a blurred notice that the saved file is gone, or a
 * thumbnail with a download, queued, progress or retry control. ImageMessageTile and the first
 * ImageGrid wrap it in clickable boxes, and the second ImageGrid lays the boxes out two to a row.
 * The two remember helpers reduce the download jobs of a group to one answer. Download, retry and
 * cancel are only forwarded to the caller's callbacks, never carried out here.
 */
package com.evmevik.app.ui.chat

import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.evmevik.app.data.local.DownloadJobEntity
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.data.remote.db.MessageRepository
import java.io.File

/**
 * Draws one media item filling its parent, so the caller sets the size and clipping. The chosen
 * branch follows state and isFileDeleted: DOWNLOADED with a usable file shows the image,
 * DOWNLOADED without one shows the unavailable notice, and every other state shows the
 * pre-download box. With showDownloadButton false, a NOT_DOWNLOADED item gets no control at all,
 * so onDownload is only reachable when it is true.
 */
@Composable
fun ImageMessageTileContent(
    mediaId: String,
    onDownload: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    showDownloadButton: Boolean = true
) {
    val context = LocalContext.current
    // The initial value lets the first composition use whatever getCachedMediaState returns
    // instead of waiting for the flow's first emission; a null there, like a null emission, falls
    // back to NOT_DOWNLOADED below.
    val mediaState by MessageRepository.observeMedia(
        context = context,
        mediaId = mediaId,
        source = "ChatTile"
    ).collectAsState(initial = MessageRepository.getCachedMediaState(mediaId))

    val state = mediaState?.state ?: DownloadState.NOT_DOWNLOADED
    val downloadJob = mediaState?.downloadJob
    // Keyed on mediaId, so a tile reused for another item starts again from false. Because it
    // starts false, a DOWNLOADED item first draws its image and only switches to the unavailable
    // notice once the check below has run.
    var isFileDeleted by remember(mediaId) { mutableStateOf(false) }

    // Runs again whenever the state or the saved path changes, so a new path or a fresh download
    // rechecks the file and a state change away from DOWNLOADED clears the flag.
    LaunchedEffect(state, downloadJob?.localPath) {
        if (state == DownloadState.DOWNLOADED && downloadJob?.localPath != null) {
            val exists = try {
                val uri = Uri.parse(downloadJob.localPath)
                // A file URI is checked on disk and any other scheme through the content resolver;
                // in both cases an empty file counts as missing, e.g. a 0-byte file gives exists
                // false and the notice is shown.
                if (uri.scheme == "file") {
                    // A URI without a path becomes File(""), which does not exist, so the result
                    // is false.
                    val file = File(uri.path ?: "")
                    file.exists() && file.length() > 0L
                } else {
                    // A null descriptor gives false, and use closes the descriptor once its size
                    // has been read.
                    context.contentResolver.openFileDescriptor(uri, "r")?.use {
                        it.statSize > 0L
                    } ?: false
                }
            } catch (e: Exception) {
                // Any failure while parsing or opening, such as a content URI whose target is
                // gone, is treated the same as a missing file.
                false
            }
            isFileDeleted = !exists
        } else {
            isFileDeleted = false
        }
    }

    // Crop fills the whole tile and trims the image's overflow instead of letting it scale down
    // inside the tile.
    if (state == DownloadState.DOWNLOADED && !isFileDeleted) {
        AsyncImage(
            model = downloadJob?.localPath,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    } else if (state == DownloadState.DOWNLOADED && isFileDeleted) {
        // Modifier.blur only has an effect from Android 12 (API 31, VERSION_CODES.S) on, so older
        // devices dim the image to half opacity instead.
        val blurModifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Modifier.blur(16.dp)
        } else {
            Modifier.alpha(0.5f)
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Still asks the image loader for the saved path, which can succeed if the check above
            // failed but the loader can still open it; the blur or dimming keeps it from looking
            // available.
            AsyncImage(
                model = downloadJob?.localPath,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .then(blurModifier),
                contentScale = ContentScale.Crop
            )
            // Swallows taps on the unavailable image
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clickable { },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "This image is no longer available",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(12.dp)
                )
            }
        }
    } else {
        // Pre-download: thumbnail + status overlay
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.DarkGray),
            contentAlignment = Alignment.TopStart
        ) {
            // The thumbnail comes from the media metadata, not the download job, so it can show
            // before any download starts.
            val thumbUrl = mediaState?.media?.thumbnailUrl
            if (thumbUrl != null) {
                // Same API 31 switch as the unavailable branch, using the shared pre-download blur
                // and alpha values.
                val blurModifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Modifier.blur(PRE_DOWNLOAD_MEDIA_BLUR)
                } else {
                    Modifier.alpha(PRE_DOWNLOAD_MEDIA_ALPHA_LEGACY)
                }
                AsyncImage(
                    model = thumbUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .then(blurModifier),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Without a thumbnail a faint placeholder icon is centred at 40 percent of the
                // tile's size.
                Icon(
                    imageVector = Icons.Default.Image,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxSize(0.4f),
                    tint = Color.White.copy(alpha = 0.3f)
                )
            }
            // The dark scrim spans the whole tile so white controls stay readable over a bright
            // thumbnail.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = PRE_DOWNLOAD_OVERLAY_ALPHA)),
                contentAlignment = Alignment.Center
            ) {
                when (state) {
                    DownloadState.NOT_DOWNLOADED -> {
                        // With the button hidden, a NOT_DOWNLOADED tile shows only the thumbnail
                        // and scrim.
                        if (showDownloadButton) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(Color.White.copy(alpha = 0.85f))
                                        .clickable(onClick = onDownload),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Download,
                                        contentDescription = "Download",
                                        tint = Color.Black
                                    )
                                }
                                // The size label only appears for a known positive size; a null or
                                // 0 size leaves just the button.
                                val fileSize = mediaState?.media?.sizeBytes
                                if (fileSize != null && fileSize > 0L) {
                                    Text(
                                        text = formatFileSizeMb(fileSize),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = Color.White
                                    )
                                }
                            }
                        }
                    }
                    // A queued download shows an indeterminate spinner, since no byte counts apply
                    // yet, with a small download icon inside it.
                    DownloadState.QUEUED -> {
                        Box(
                            modifier = Modifier.size(32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.fillMaxSize(),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                            Icon(
                                imageVector = Icons.Default.Download,
                                contentDescription = "Queued",
                                modifier = Modifier.size(14.dp),
                                tint = Color.White
                            )
                        }
                    }
                    DownloadState.DOWNLOADING -> {
                        // The fraction is progressBytes over totalBytes, e.g. 1,500,000 of
                        // 6,000,000 bytes gives 0.25. A missing job or a total of 0 or less gives
                        // 0, which avoids dividing by zero.
                        val progress = if (downloadJob != null && downloadJob.totalBytes > 0) {
                            downloadJob.progressBytes.toFloat() / downloadJob.totalBytes.toFloat()
                        } else 0f
                        Box(
                            modifier = Modifier.size(44.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The lambda form of progress reads the value captured in this
                            // composition.
                            CircularProgressIndicator(
                                progress = { progress },
                                modifier = Modifier.fillMaxSize(),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                            // The cancel button sits inside the 44 dp progress ring and forwards
                            // taps to onCancel.
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.5f))
                                    .clickable(onClick = onCancel),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Cancel",
                                    modifier = Modifier.size(14.dp),
                                    tint = Color.White
                                )
                            }
                        }
                    }
                    // A failed download only offers retry; no error detail is drawn.
                    DownloadState.FAILED -> {
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.85f))
                                .clickable(onClick = onRetry),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Retry",
                                tint = Color.Black
                            )
                        }
                    }
                    // Unreachable here because both DOWNLOADED cases are taken by the branches
                    // above, so this arm stays empty.
                    DownloadState.DOWNLOADED -> {
                        // Handled above
                    }
                }
            }
        }
    }
}

/**
 * Gives one image message a fixed square size and rounded corners, with tap and long press going
 * to the caller. It always passes showDownloadButton false, so a NOT_DOWNLOADED item shows no
 * download control inside it.
 */
@Composable
fun ImageMessageTile(
    media: MediaMetadataEntity,
    size: Dp,
    cornerRadius: Dp,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onDownload: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(cornerRadius))
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongPress
            )
    ) {
        ImageMessageTileContent(
            mediaId = media.mediaId,
            onDownload = onDownload,
            onRetry = onRetry,
            onCancel = onCancel,
            showDownloadButton = false
        )
    }
}

/**
 * True only when every id in mediaList has a job in DOWNLOADED state. An empty list gives false,
 * and so does the first composition, because the flow starts from an empty list of jobs.
 */
@Composable
fun rememberAllDownloaded(mediaList: List<MediaMetadataEntity>): Boolean {
    val context = LocalContext.current
    // Remembered with mediaList as the key, so the id list is rebuilt only when a list that is not
    // equal to the old one is passed.
    val mediaIds = remember(mediaList) { mediaList.map { it.mediaId } }
    val allDownloadJobs by MessageRepository.observeAllDownloadJobs(
        context = context,
        mediaIds = mediaIds
    ).collectAsState(initial = emptyList())
    // Each id needs its own DOWNLOADED job; extra jobs for other ids do not count, and a
    // DOWNLOADED job for a only still leaves [a, b] false.
    return mediaIds.isNotEmpty() && mediaIds.all { id ->
        allDownloadJobs.any { it.mediaId == id && it.state == DownloadState.DOWNLOADED }
    }
}

/**
 * Unlike rememberAllDownloaded, it starts from null so it can report LOADING until the first list
 * of jobs arrives, and an empty mediaList counts as ALL_DOWNLOADED.
 */
@Composable
fun rememberGroupDownloadState(mediaList: List<MediaMetadataEntity>): GroupDownloadState {
    val context = LocalContext.current
    val mediaIds = remember(mediaList) { mediaList.map { it.mediaId } }
    val allDownloadJobs by MessageRepository.observeAllDownloadJobs(
        context = context,
        mediaIds = mediaIds
    ).collectAsState(initial = null)
    // Checked before the null check, so an empty list never reports LOADING.
    if (mediaIds.isEmpty()) return GroupDownloadState.ALL_DOWNLOADED
    val jobs = allDownloadJobs ?: return GroupDownloadState.LOADING
    val allDownloaded = mediaIds.all { id ->
        jobs.any { it.mediaId == id && it.state == DownloadState.DOWNLOADED }
    }
    if (allDownloaded) return GroupDownloadState.ALL_DOWNLOADED
    // Example: ids [a, b] with a DOWNLOADED and b QUEUED is not all downloaded but has one in
    // progress, so the result is IN_PROGRESS.
    val anyInProgress = mediaIds.any { id ->
        jobs.any { it.mediaId == id && (it.state == DownloadState.QUEUED || it.state == DownloadState.DOWNLOADING) }
    }
    if (anyInProgress) return GroupDownloadState.IN_PROGRESS
    // Reached when nothing is queued or downloading and not all are done, which includes ids with
    // no job and ids whose jobs are FAILED or NOT_DOWNLOADED.
    return GroupDownloadState.NOT_STARTED
}

/**
 * Shows a message's media in the generic grid below, with each tile drawn by
 * ImageMessageTileContent and its callbacks bound to that tile's item.
 */
@Composable
fun ImageGrid(
    mediaList: List<MediaMetadataEntity>,
    onTileClick: (Int) -> Unit,
    onLongPress: () -> Unit = {},
    onDownload: (MediaMetadataEntity) -> Unit,
    onRetry: (MediaMetadataEntity) -> Unit,
    onCancel: (MediaMetadataEntity) -> Unit
) {
    // Only a single item gets its own download button; in a group of two or more every tile hides
    // it.
    val isGroup = mediaList.size > 1
    // The grid's own showDownloadButton is false, while each tile decides for itself through
    // showDownloadButton = !isGroup.
    ImageGrid(
        list = mediaList,
        onTileClick = onTileClick,
        onLongPress = onLongPress,
        showDownloadButton = false,
        tileContent = { _, model ->
            val media = model as MediaMetadataEntity
            ImageMessageTileContent(
                mediaId = media.mediaId,
                onDownload = { onDownload(media) },
                onRetry = { onRetry(media) },
                onCancel = { onCancel(media) },
                showDownloadButton = !isGroup
            )
        }
    )
}

/**
 * Tiles of [list] in rows of two, a single item larger. Each tile opens with a tap and selects with
 * a long press; what a tile shows is [tileContent]'s, download buttons included: the grid shows
 * none of its own, which is what [showDownloadButton] false asks for.
 */
@Composable
fun ImageGrid(
    list: List<Any?>,
    onTileClick: (Int) -> Unit,
    onLongPress: () -> Unit,
    showDownloadButton: Boolean,
    tileContent: @Composable (Int, Any?) -> Unit,
) {
    // A lone item gets a 220 dp tile and any larger list gets 110 dp tiles. For example, three
    // items become index rows [0, 1] and [2], so the last row holds one small tile.
    val size = if (list.size == 1) 220.dp else 110.dp
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        list.indices.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // The index passed to onTileClick and tileContent is the item's position in list,
                // and the content description counts from 1.
                row.forEach { i ->
                    Box(
                        modifier = Modifier.size(size).clip(RoundedCornerShape(8.dp))
                            .semantics { contentDescription = "Image ${i + 1}" }
                            .combinedClickable(onClick = { onTileClick(i) }, onLongClick = onLongPress)
                    ) { tileContent(i, list[i]) }
                }
            }
        }
    }
}
