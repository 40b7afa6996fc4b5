/*
 * Draws one chat message in the list. MessageBubble chooses the body by messageType, and each
 * media body reads its download state through mediaState. Media bodies pick a source on this
 * device or a finished download before falling back to a URL or to DownloadRow. MessageFooter then
 * adds the time, the status mark and the send progress. Selection, expanded texts, the playing id,
 * the album viewer and the send jobs are Compose state objects owned by the screen and passed in.
 * The remembered action objects built here write back into those states.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.data.local.MediaType
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.ui.theme.HalaTheme
import com.evmevik.app.util.AutoDownloadPreference
import com.evmevik.app.util.SendManager
import com.evmevik.app.util.SendRetryRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Lines of text shown before "Read more". */
private const val COLLAPSED_TEXT_LINES = 12

/**
 * The content of one message: the quoted reply, the kind's own bubble (text, images, videos, voice
 * note, audio file, document, contact card), then time, edit mark and, on the user's own messages,
 * the send state with its retry and cancel.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: MessageEntity,
    ctx: Context,
    isMine: Boolean,
    imageRefreshVersion: SnapshotStateMap<String, Long>,
    scope: CoroutineScope,
    localFileDetailsList: List<MediaMetadataEntity>,
    videoRefreshVersion: SnapshotStateMap<String, Long>,
    messages: MutableState<List<MessageEntity>>,
    listState: LazyListState,
    expandedMessageIds: SnapshotStateSet<String>,
    cancelledMessageIds: SnapshotStateList<String>,
    activeSendJobs: SnapshotStateMap<String, Job>,
    isSelectionMode: MutableState<Boolean>,
    selectedMessageIds: SnapshotStateList<String>,
    albumViewerItems: MutableState<List<AlbumMediaItem>>,
    albumViewerStartIndex: MutableState<Int>,
    albumViewerCaption: MutableState<String?>,
    currentlyPlayingMessageId: MutableState<String?>,
    senderIdToOpen: MutableState<Pair<String?, String?>?>,
    unresumableUploadMessageId: MutableState<String?>,
    isMediaMissing: MutableState<Boolean>,
    mediaRevalidationTick: MutableState<Int>,
    connectionType: AutoDownloadPreference.ConnectionType,
    myUserId: MutableState<String?>,
    chatTitle: MutableState<String>,
    pendingDeleteOrEdit: State<Set<String>>,
) {
    // Remembered per message so the same long-press object survives recomposition. The audio and
    // document bodies reuse it for their download rows.
    val onLongPress = remember(message) { MessageLongPressAction(message, selectedMessageIds, isSelectionMode) }
    // allLocalMediaPaths is a comma-joined string, and blank pieces are dropped: "a.jpg,,b.jpg"
    // gives [a.jpg, b.jpg], and null gives an empty list. The list is recomputed only when that
    // string changes.
    val localPaths = remember(message.allLocalMediaPaths) {
        message.allLocalMediaPaths?.split(",")?.filter { it.isNotBlank() }.orEmpty()
    }
    // IntrinsicSize.Max makes the column as wide as its widest child. The quote box and the footer
    // use fillMaxWidth, so they stretch to the bubble's content rather than to the whole row.
    Column(modifier = Modifier.padding(8.dp).width(androidx.compose.foundation.layout.IntrinsicSize.Max)) {
        // A deleted message hides its quote even if it was a reply.
        if (message.replyToId != null && !message.isDeleted) {
            // Tapping the quote scrolls the list toward the replied message. The action is rebuilt
            // only when replyToId changes.
            val quoteTap = remember(message.replyToId) { createScrollToTargetAction(scope, messages, message.replyToId, listState) }
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp).clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.6f)).clickable(onClick = quoteTap)
                    .padding(6.dp)
            ) {
                // The quoted sender is labelled "You" when the sender id equals the current user's
                // id; any other sender is labelled with chatTitle.
                Text(
                    if (message.replyToSenderId == myUserId.value) "You" else chatTitle.value,
                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold
                )
                // A missing quote text shows an empty line, and a long quote is cut to two lines
                // with an ellipsis.
                Text(message.replyToText ?: "", style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // A deleted message replaces its whole body with this notice, but the footer below still
        // shows the time and status.
        if (message.isDeleted) {
            Text("This message was deleted", fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodyMedium)
        } else {
            // "image" and "photos" share one path, and unknown types draw no body. For the user's
            // own videos that have local paths, the metadata list is replaced by an empty one so
            // that VideoGrid works from the local copies.
            when (message.messageType) {
                "image", "photos" -> ImageContent(message, ctx, isMine, scope, imageRefreshVersion, localFileDetailsList, localPaths, isSelectionMode,
                    selectedMessageIds, albumViewerItems, albumViewerStartIndex, albumViewerCaption, isMediaMissing)
                "video" -> VideoGrid(message, ctx, scope, isMine, if (isMine && localPaths.isNotEmpty()) emptyList() else localFileDetailsList,
                    localPaths, videoRefreshVersion[message.id], isSelectionMode, selectedMessageIds, albumViewerItems, albumViewerStartIndex, albumViewerCaption,
                    remember(message) { LongPressHandler(message, selectedMessageIds, isSelectionMode) })
                "voice" -> VoiceContent(message, ctx, isMine, scope, localFileDetailsList, isSelectionMode, selectedMessageIds,
                    currentlyPlayingMessageId, connectionType)
                "audio" -> AudioContent(message, isMine, scope, localFileDetailsList, isSelectionMode, selectedMessageIds,
                    currentlyPlayingMessageId, onLongPress)
                "document" -> DocumentContent(message, ctx, isMine, scope, localFileDetailsList, isSelectionMode, selectedMessageIds, onLongPress)
                "contact" -> {
                    // Only a received card with no name starts a lookup, and it runs once per
                    // message id. The user's own cards are shown as stored.
                    if (message.contactName == null && !isMine) LaunchedEffect(message.id) { lookupMessageContact(message, ctx) }
                    ContactMessageBubble(
                        contactName = message.contactName,
                        phoneNumber = message.contactPhone,
                        onClick = remember(message) {
                            // A card with neither a name nor a phone gets a different tap action
                            // from a filled card. Both actions receive the selection state and the
                            // sender-to-open holder.
                            if (message.contactName == null && message.contactPhone == null) {
                                MessageTapWithoutContactAction(message, isSelectionMode, selectedMessageIds, senderIdToOpen)
                            } else {
                                MessageContactTapAction(message, isSelectionMode, selectedMessageIds, senderIdToOpen)
                            }
                        },
                        onLongPress = remember(message) { SelectMessageAction(message, selectedMessageIds, isSelectionMode) },
                    )
                }
                else -> {}
            }
            // The text is drawn under any kind of body, so it also serves as the caption of media
            // messages.
            if (!message.text.isNullOrEmpty()) MessageText(message, expandedMessageIds)
        }
        // The footer is drawn for every message, deleted or not.
        MessageFooter(message, ctx, isMine, scope, activeSendJobs, unresumableUploadMessageId, pendingDeleteOrEdit)
    }
}

/**
 * Clamps long text to COLLAPSED_TEXT_LINES until the message id is in expandedMessageIds.
 * needsReadMore is written only through the layout callback from createReadMoreOverflowCheck, and
 * the toggle under the text adds or removes the id.
 */
@Composable
private fun MessageText(message: MessageEntity, expandedMessageIds: SnapshotStateSet<String>) {
    // Expansion is kept in the screen's set rather than in local state, so it survives this row
    // leaving and re-entering composition as the list scrolls.
    val isExpanded = message.id in expandedMessageIds
    // Keyed by message id, so a different message composed in this slot starts without the link.
    val needsReadMore = remember(message.id) { mutableStateOf(false) }
    Text(
        message.text ?: "",
        style = MaterialTheme.typography.bodyLarge,
        maxLines = if (isExpanded) Int.MAX_VALUE else COLLAPSED_TEXT_LINES,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = createReadMoreOverflowCheck(isExpanded, needsReadMore),
    )
    // The link stays while the text is expanded, even though the full text no longer overflows, so
    // the user can collapse it again.
    if (needsReadMore.value || isExpanded) {
        Text(
            if (isExpanded) "Show less" else "Read more",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 2.dp).clickable(onClick = createToggleExpandedMessage(isExpanded, expandedMessageIds, message)),
        )
    }
}

/** Time, edit mark, and on the user's own messages the send state with retry and cancel. */
@Composable
private fun MessageFooter(
    message: MessageEntity,
    ctx: Context,
    isMine: Boolean,
    scope: CoroutineScope,
    activeSendJobs: SnapshotStateMap<String, Job>,
    unresumableUploadMessageId: MutableState<String?>,
    pendingDeleteOrEdit: State<Set<String>>,
) {
    // The send-item flow is built once per message id. collectAsState starts from an empty list,
    // so on the first frame no item counts as failed.
    val sendItems = remember(message.id) { HalaDatabase.getInstance(ctx).sendItemDao().observeItemsForMessage(message.id) }
        .collectAsState(initial = emptyList())
    // CANCELLED items count as failed too, so Retry also appears after a cancel.
    val failed = sendItems.value.filter { it.state == SendItemState.FAILED || it.state == SendItemState.CANCELLED }
    // A send the queue gave up on is held by SendRetryRegistry with the action that retries it.
    val retryable = message.id in SendRetryRegistry.failedMessageIds && SendRetryRegistry.hasRetryAction(message.id)
    // Only the user's own messages that are still pending can show as failed. For example, a
    // pending photo with one FAILED item, or an id the registry holds together with a retry
    // action, shows Retry.
    val sendFailed = isMine && message.isPending && (failed.isNotEmpty() || retryable)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (sendFailed) {
            // Rebuilt when the failed list changes, so a retry covers exactly the items failed at
            // that moment.
            val retryItems = remember(failed) { RetryFailedSendItemsHandler(scope, failed, ctx) }
            // When both apply, the registry's retry wins over retrying the individual items.
            TextButton(onClick = { if (retryable) SendRetryRegistry.retry(message.id) else retryItems() }) { Text("Retry") }
        } else if (isMine && message.isPending && (message.id in activeSendJobs || message.messageType != "text" && message.messageType != "contact")) {
            // A tracked send (a text or a forward) creeps while its job runs; queued uploads show their bytes.
            val fakeProgress = remember(message.id) { mutableStateOf(0f) }
            // The ticker runs only while the id is in activeSendJobs. When the id leaves the map,
            // this branch stops composing the effect and the effect is cancelled.
            if (message.id in activeSendJobs) LaunchedEffect(message.id) { FakeProgressTicker(activeSendJobs, message, fakeProgress).run() }
            // Items of unknown size count as 0 bytes.
            val total = sendItems.value.sumOf { it.sizeBytes ?: 0L }
            // UPLOADED items count their full size and the others their uploaded bytes. For
            // example, items of 100 and 300 bytes, the first UPLOADED and the second at 150, give
            // 250 of 400.
            val uploaded = sendItems.value.sumOf { if (it.state == SendItemState.UPLOADED) it.sizeBytes ?: 0L else it.uploadedBytes ?: 0L }
            // SendManager's active check outranks the byte counts. With a total of 0 the progress
            // is 0, which avoids a division by zero; the example above gives 250 / 400 = 0.625.
            val progress = when {
                SendManager.isActive(message.id) -> remember(message.id) { FakeProgressReader(fakeProgress) }
                // Uploaded bytes can reach or pass the total, and that case shows a full bar
                // rather than a fraction above 1.
                total > 0 && uploaded >= total -> FullProgressProvider
                else -> RealProgressProvider(if (total > 0) uploaded.toFloat() / total else 0f)
            }
            LinearProgressIndicator(progress = progress, modifier = Modifier.width(48.dp))
            // Cancel first stops the tracked job and then the queued items; both actions are built
            // once per message id.
            val cancelJob = remember(message.id) { CancelSendAction(message, activeSendJobs, ctx) }
            val cancelItems = remember(message.id) { CancelPendingSends(scope, sendItems, ctx) }
            TextButton(onClick = {
                cancelJob()
                cancelItems()
            }) { Text("Cancel") }
        }
        // A small spinner marks a delete or an edit of this message that is still in flight.
        if (message.id in pendingDeleteOrEdit.value) CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp)
        // A deleted message does not show the edited mark, even if it was edited before deletion.
        if (message.editedAt != null && !message.isDeleted) {
            Text("edited ", style = MaterialTheme.typography.labelSmall, fontStyle = FontStyle.Italic)
        }
        // Drops the first 11 characters and keeps the next 5, which is the hours and minutes when
        // localTimestamp returns a date, a separator and then the time. Shorter strings just yield
        // fewer characters, without an error.
        Text(localTimestamp(message.createdAt).drop(11).take(5), style = MaterialTheme.typography.labelSmall)
        if (isMine) {
            // Failure outranks pending, and read outranks delivered. Any other status shows a
            // single tick.
            val (mark, description) = when {
                sendFailed -> "⚠" to "Failed"
                message.isPending -> "🕓" to "Sending"
                message.status == "read" -> "✓✓" to "Read"
                message.status == "delivered" -> "✓✓" to "Delivered"
                else -> "✓" to "Sent"
            }
            // The semantics description gives screen readers a word instead of the symbol. Read
            // ticks take the theme's readTick colour, and a failure takes the error colour.
            Text(
                " $mark",
                style = MaterialTheme.typography.labelSmall,
                color = when {
                    sendFailed -> MaterialTheme.colorScheme.error
                    message.status == "read" -> HalaTheme.extendedColors.readTick
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                modifier = Modifier.semantics { contentDescription = description },
            )
        }
    }
    // Shows the first recorded error among the failed items. A failure known only to the registry
    // shows no error text.
    if (sendFailed) failed.firstNotNullOfOrNull { it.lastError }?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    }
    // Shown whenever this id is the one the screen flagged, whether or not the message is the
    // user's own or still pending.
    if (message.id == unresumableUploadMessageId.value) Text("Upload interrupted", color = MaterialTheme.colorScheme.error)
}

/** The download state of [media] as the tile shows it. */
@Composable
private fun mediaState(ctx: Context, media: MediaMetadataEntity?): MessageRepository.MediaUiState? {
    // With no media there is no state. Otherwise the flow is built once per mediaId and starts
    // from getCachedMediaState, so the first frame already shows the last known state.
    if (media == null) return null
    return remember(media.mediaId) { MessageRepository.observeMedia(ctx, media.mediaId, "MessageBubble") }
        .collectAsState(initial = MessageRepository.getCachedMediaState(media.mediaId)).value
}

/**
 * Chooses between three renderings. When this device has neither metadata nor copies, it loads
 * image URLs; next comes a two-column grid of local or fetched paths; otherwise ImageGrid is
 * driven by the media metadata, with download-all and cancel-all buttons for albums.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ImageContent(
    message: MessageEntity,
    ctx: Context,
    isMine: Boolean,
    scope: CoroutineScope,
    imageRefreshVersion: SnapshotStateMap<String, Long>,
    mediaList: List<MediaMetadataEntity>,
    localPaths: List<String>,
    isSelectionMode: MutableState<Boolean>,
    selectedMessageIds: SnapshotStateList<String>,
    albumViewerItems: MutableState<List<AlbumMediaItem>>,
    albumViewerStartIndex: MutableState<Int>,
    albumViewerCaption: MutableState<String?>,
    isMediaMissing: MutableState<Boolean>,
) {
    // Images this device holds neither metadata nor copies of are read from the server's rows.
    val serverUrls = remember(message.id) { mutableStateOf(verifiedLocalUrlCache[message.id].orEmpty()) }
    // The fetch runs only for the user's own messages or when the screen has flagged missing
    // media. Otherwise a message with no metadata and no paths falls through to the path grid with
    // whatever serverUrls took from the cache.
    if (mediaList.isEmpty() && localPaths.isEmpty() && (isMine || isMediaMissing.value)) {
        // Seeded from verifiedLocalUrlCache, so a message already checked starts as verified.
        val isVerifiedLocallySaved = remember(message.id) { mutableStateOf(message.id in verifiedLocalUrlCache) }
        val isDeletedFromDevice = remember(message.id) { mutableStateOf(false) }
        val fetchExhausted = remember(message.id) { mutableStateOf(false) }
        // Loading runs once per message id and reports back through these four states.
        LaunchedEffect(message.id) { loadMessageImages(message, ctx, serverUrls, isVerifiedLocallySaved, isDeletedFromDevice, fetchExhausted) }
        val refreshVersion = imageRefreshVersion[message.id]
        // URLs are fetched again each time this id's entry in imageRefreshVersion changes; a
        // missing entry acts as a key of its own.
        LaunchedEffect(message.id, refreshVersion) { refreshImageUrls(refreshVersion, message, serverUrls) }
        if (isDeletedFromDevice.value) {
            Text("Image deleted from this device", fontStyle = FontStyle.Italic)
            // Returns early, so no tiles or buttons are drawn for an image removed from the
            // device.
            return
        }
        if (serverUrls.value.isEmpty()) {
            if (fetchExhausted.value) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Image unavailable", fontStyle = FontStyle.Italic)
                TextButton(onClick = remember(message.id) { createImageFetchAction(scope, fetchExhausted, message, serverUrls) }) { Text("Retry") }
            }
            // Until some URL arrives, nothing is drawn. Only a fetch marked exhausted shows the
            // unavailable notice with Retry, while a fetch still running leaves the space empty.
            return
        }
    }
    // && binds tighter than ||, so this reads as (own message with local paths) or (no metadata at
    // all).
    if (isMine && localPaths.isNotEmpty() || mediaList.isEmpty()) {
        // The user's own images are shown from the copies they were sent from, others' from the server.
        val shownPaths = localPaths.ifEmpty { serverUrls.value }
        val ownLongPress = remember(message) { MediaLongPressAction(message, selectedMessageIds, isSelectionMode) }
        // Rebuilt when shownPaths changes, so the index a tile passes still matches the path the
        // viewer opens.
        val onTileClick = remember(message.id, shownPaths) {
            ImageTileClickHandler(ctx, message, shownPaths, isSelectionMode, selectedMessageIds, albumViewerItems, albumViewerStartIndex, albumViewerCaption)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Paths are laid out two per row, and a tile's index is row * 2 + col; the second tile
            // of the third row is 2 * 2 + 1 = 5. A single image gets a 220dp tile, and more images
            // get 110dp tiles.
            shownPaths.chunked(2).forEachIndexed { row, pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    pair.forEachIndexed { col, path ->
                        AsyncImage(
                            model = path,
                            contentDescription = "Image",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(if (shownPaths.size == 1) 220.dp else 110.dp).clip(RoundedCornerShape(8.dp))
                                .combinedClickable(onClick = { onTileClick(row * 2 + col) }, onLongClick = ownLongPress),
                        )
                    }
                }
            }
        }
        // Returns so the metadata grid below is not drawn as well.
        return
    }
    // Only reached when metadata exists and the message is not the user's own with local paths.
    ImageGrid(
        mediaList = mediaList,
        onTileClick = remember(message.id, mediaList) {
            MediaItemClickHandler(message, mediaList, isSelectionMode, selectedMessageIds, albumViewerItems, albumViewerStartIndex, albumViewerCaption)
        },
        onLongPress = remember(message) { MediaItemLongPressAction(message, selectedMessageIds, isSelectionMode) },
        onDownload = remember(scope) { EnqueueDownloadHandler(scope) },
        onRetry = remember(scope) { RetryDownloadHandler(scope) },
        onCancel = CancelDownloadHandler,
    )
    // Album buttons appear only for more than one item, and states other than these two show no
    // button.
    if (mediaList.size > 1) when (rememberGroupDownloadState(mediaList)) {
        GroupDownloadState.NOT_STARTED -> {
            // Wraps a bound reference to DownloadAllAction.invoke, built once per media list.
            val downloadAll = remember(mediaList) { ChatScreenDownloadAllCallback(DownloadAllAction(scope, mediaList)::invoke) }
            TextButton(onClick = { downloadAll() }) { Text("Download all") }
        }
        GroupDownloadState.IN_PROGRESS -> {
            val cancelAll = remember(mediaList) { CancelAllDownloadsAction(mediaList) }
            TextButton(onClick = { cancelAll() }) { Text("Cancel all") }
        }
        else -> {}
    }
}

/**
 * Draws a voice note. It looks for a playable source, starts automatic download when the state
 * allows it, and drives the shared playing id through remembered actions.
 */
@Composable
private fun VoiceContent(
    message: MessageEntity,
    ctx: Context,
    isMine: Boolean,
    scope: CoroutineScope,
    mediaList: List<MediaMetadataEntity>,
    isSelectionMode: MutableState<Boolean>,
    selectedMessageIds: SnapshotStateList<String>,
    currentlyPlayingMessageId: MutableState<String?>,
    connectionType: AutoDownloadPreference.ConnectionType,
) {
    // Prefers an item typed VOICE, else takes the first item. It is null when the message has no
    // metadata.
    val voiceMedia = mediaList.firstOrNull { it.mediaType == MediaType.VOICE } ?: mediaList.firstOrNull()
    val state = mediaState(ctx, voiceMedia)
    val verifiedVoiceUri = remember(message.id) { mutableStateOf<String?>(null) }
    // Checked again whenever the message's saved uri changes.
    LaunchedEffect(message.id, message.localSavedUri) { verifyVoiceUri(message, ctx, verifiedVoiceUri) }
    if (voiceMedia != null && state != null) {
        // Automatic download is reconsidered every time the download state changes, together with
        // the connection type.
        LaunchedEffect(voiceMedia.mediaId, state.state) { autoDownloadVoice(state.state, voiceMedia, ctx, connectionType) }
    }
    // Sources in order: the verified local uri, then a finished download's path, and, for the
    // user's own messages only, voiceUrl.
    val playable = verifiedVoiceUri.value ?: state?.localPath?.takeIf { state.state == DownloadState.DOWNLOADED }
        ?: message.voiceUrl.takeIf { isMine }
    // Any playable source counts as READY, even if a download is also queued.
    val downloadState = when {
        playable != null -> VoiceDownloadState.READY
        state?.state == DownloadState.QUEUED || state?.state == DownloadState.DOWNLOADING -> VoiceDownloadState.DOWNLOADING
        else -> VoiceDownloadState.NOT_DOWNLOADED
    }
    // Without metadata, the download and cancel callbacks fall back to shared objects.
    VoiceMessageBubble(
        voiceUrl = playable,
        messageId = message.id,
        currentlyPlayingId = currentlyPlayingMessageId.value,
        onRequestPlay = remember(message) { PlayingMessageChangeHandler(message, isSelectionMode, selectedMessageIds, currentlyPlayingMessageId) },
        onStopped = remember(message.id) { StopPlayingMessageAction(currentlyPlayingMessageId) },
        onLongPress = remember(message) { VoiceLongPressAction(message, selectedMessageIds, isSelectionMode) },
        downloadState = downloadState,
        onDownloadClick = voiceMedia?.let { remember(it.mediaId) { VoiceDownloadAction(scope, isSelectionMode, it) } } ?: NoOpDownloadClick,
        onCancelDownload = voiceMedia?.let { remember(it.mediaId) { CancelVoiceDownloadAction(it) } } ?: NoOpCancelDownload,
    )
}

/**
 * Draws an audio file. It shows a download row until there is a playable source, then the player
 * bubble with name, duration and size taken from the message or, failing that, from the metadata.
 */
@Composable
private fun AudioContent(
    message: MessageEntity,
    isMine: Boolean,
    scope: CoroutineScope,
    mediaList: List<MediaMetadataEntity>,
    isSelectionMode: MutableState<Boolean>,
    selectedMessageIds: SnapshotStateList<String>,
    currentlyPlayingMessageId: MutableState<String?>,
    onLongPress: () -> Unit,
) {
    // The context is read from the composition, because this composable receives no ctx parameter.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val audioMedia = mediaList.firstOrNull()
    val state = mediaState(ctx, audioMedia)
    val verifiedAudioUri = remember(message.id) { mutableStateOf<String?>(null) }
    val audioVerifyChecked = remember(message.id) { mutableStateOf(false) }
    LaunchedEffect(message.id, message.localSavedUri) { verifyLocalAudioUri(message, verifiedAudioUri, audioVerifyChecked) }
    // Unlike voice, a finished download comes first. The verified uri and audioUrl both count only
    // on the user's own messages.
    val playable = state?.localPath?.takeIf { state.state == DownloadState.DOWNLOADED }
        ?: verifiedAudioUri.value.takeIf { isMine } ?: message.audioUrl.takeIf { isMine }
    // With metadata but no playable source, the download row replaces the player. With no metadata
    // either, the player is drawn with a null url.
    if (playable == null && audioMedia != null) {
        // The name falls back from the metadata's file name to the message's, and then to "Audio".
        DownloadRow(audioMedia.fileName ?: message.audioFileName ?: "Audio", state?.state, state?.progressFraction,
            onDownload = AudioPlayTapHandler(message, scope, isSelectionMode, selectedMessageIds, state?.state ?: DownloadState.NOT_DOWNLOADED, audioMedia),
            onCancel = createCancelAudioDownload(audioMedia), onLongPress = onLongPress)
        return
    }
    // durationMs becomes whole seconds by integer division, so 61999 ms gives 61.
    AudioFileMessageBubble(
        fileName = message.audioFileName ?: audioMedia?.fileName,
        audioUrl = playable,
        durationSeconds = message.audioDurationSeconds ?: audioMedia?.durationMs?.let { (it / 1000).toInt() },
        fileSize = message.audioFileSize ?: audioMedia?.sizeBytes,
        messageId = message.id,
        currentlyPlayingId = currentlyPlayingMessageId.value,
        onRequestPlay = remember(message) { MessageTapToggle(message, isSelectionMode, selectedMessageIds, currentlyPlayingMessageId) },
        onStopped = remember(message.id) { ClearPlayingMessage(currentlyPlayingMessageId) },
        onLongPress = remember(message) { AudioLongPressAction(message, selectedMessageIds, isSelectionMode) },
    )
}

/**
 * Draws a document. It offers a download row when only metadata exists, a notice when the local
 * copy is gone, and otherwise the document bubble.
 */
@Composable
private fun DocumentContent(
    message: MessageEntity,
    ctx: Context,
    isMine: Boolean,
    scope: CoroutineScope,
    mediaList: List<MediaMetadataEntity>,
    isSelectionMode: MutableState<Boolean>,
    selectedMessageIds: SnapshotStateList<String>,
    onLongPress: () -> Unit,
) {
    val docMedia = mediaList.firstOrNull()
    val state = mediaState(ctx, docMedia)
    val verifiedDocUri = remember(message.id) { mutableStateOf<String?>(null) }
    val isDocDeleted = remember(message.id) { mutableStateOf(false) }
    val docVerifyChecked = remember(message.id) { mutableStateOf(false) }
    // The verify action is built and invoked in one step inside the effect, and it reruns when the
    // saved uri changes.
    LaunchedEffect(message.id, message.localSavedUri) { VerifyLocalDocumentAction(message, ctx, verifiedDocUri, isDocDeleted, docVerifyChecked)() }
    // A finished download comes first, then the verified uri on the user's own messages.
    val localUri = state?.localPath?.takeIf { state.state == DownloadState.DOWNLOADED } ?: verifiedDocUri.value.takeIf { isMine }
    // A document with metadata and no local source always gets the download row, even if
    // isDocDeleted is set.
    if (localUri == null && docMedia != null) {
        // Not remembered, so each recomposition builds a new action carrying the current download
        // state.
        val download = MessageClickAction(message, scope, isSelectionMode, selectedMessageIds, state?.state ?: DownloadState.NOT_DOWNLOADED, docMedia)
        DownloadRow(docMedia.fileName ?: message.documentName ?: "Document", state?.state, state?.progressFraction,
            onDownload = { download() }, onCancel = CancelDocumentDownloadAction(docMedia), onLongPress = onLongPress)
        return
    }
    // The deleted notice is reached only when there is no metadata.
    if (localUri == null && isDocDeleted.value) {
        Text("Document deleted from this device", fontStyle = FontStyle.Italic)
        return
    }
    // Without a local uri, the bubble points at the message's own documentUrl.
    DocumentMessageBubble(
        documentName = message.documentName ?: docMedia?.fileName,
        documentUrl = localUri ?: message.documentUrl,
        documentSize = message.documentSize ?: docMedia?.sizeBytes,
        mimeType = message.documentMimeType ?: docMedia?.mimeType,
        onLongPress = remember(message) { DocumentLongPressAction(message, selectedMessageIds, isSelectionMode) },
        isSelectionMode = isSelectionMode.value,
        onToggleSelection = remember(message) { ToggleSelectionAction(message, isSelectionMode, selectedMessageIds) },
    )
}

/** A file that is not on this device yet: its name with download, progress and cancel. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DownloadRow(
    name: String,
    state: DownloadState?,
    progress: Float?,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onLongPress: () -> Unit,
) {
    // The row's click does nothing; combinedClickable requires an onClick, and the long press
    // still selects the message.
    Row(
        modifier = Modifier.combinedClickable(onClick = NoOpAction, onLongClick = onLongPress).padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill = false lets a long name shrink to leave room for the button without
        // stretching a short one.
        Text(name, modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // FAILED shows Retry, which calls the same onDownload. A null state and any other state
        // show Download.
        when (state) {
            DownloadState.QUEUED, DownloadState.DOWNLOADING -> {
                Box(contentAlignment = Alignment.Center) {
                    // An unknown progress draws an empty ring.
                    CircularProgressIndicator(progress = { progress ?: 0f }, modifier = Modifier.size(28.dp))
                }
                TextButton(onClick = onCancel) { Text("Cancel") }
            }
            DownloadState.FAILED -> TextButton(onClick = onDownload) { Text("Retry") }
            else -> TextButton(onClick = onDownload) { Text("Download") }
        }
    }
}
