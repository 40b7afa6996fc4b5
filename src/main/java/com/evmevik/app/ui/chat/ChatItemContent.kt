/*
 * Draws one row of a chat's lazy list by index, either a centered date label or a message bubble.
 * The class is a composable function object: it is built once with the row list and the screen's
 * shared state holders, and each call reads one row and picks a branch by its type. For a message
 * row it works out whether the message is the user's own, loads local media metadata for incoming
 * media, starts effects keyed by the message id, and connects swipe-to-reply and long-press
 * selection to the shared reply and selection state. The bubble itself receives most of the same
 * holders, so it works on the same screen state as the row.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.animation.core.animate
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.ui.theme.HalaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

/**
 * The opt-in covers the experimental foundation APIs the row uses. Every constructor argument is a
 * holder owned by the caller, and state written here is seen by the rest of the screen.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class ChatItemContent(
    private val items: List<ChatListRow>,
    private val context: Context,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val myUserIdState: MutableState<String?>,
    private val replyingToState: MutableState<MessageEntity?>,
    private val isSelectionModeState: MutableState<Boolean>,
    private val imageRefreshVersion: SnapshotStateMap<String, Long>,
    private val coroutineScope: CoroutineScope,
    private val videoRefreshVersion: SnapshotStateMap<String, Long>,
    private val messagesState: MutableState<List<MessageEntity>>,
    private val listState: LazyListState,
    private val expandedMessageIds: SnapshotStateSet<String>,
    private val cancelledMessageIds: SnapshotStateList<String>,
    private val activeSendJobs: SnapshotStateMap<String, Job>,
    private val albumViewerItemsState: MutableState<List<AlbumMediaItem>>,
    private val albumViewerStartIndexState: MutableState<Int>,
    private val albumViewerCaptionState: MutableState<String?>,
    private val currentlyPlayingMessageIdState: MutableState<String?>,
    private val contactDetailToShowState: MutableState<Pair<String?, String?>?>,
    private val unresumableUploadMessageIdState: MutableState<String?>,
    private val mediaRevalidationTickState: MutableState<Int>,
    private val currentConnectionType: com.evmevik.app.util.AutoDownloadPreference.ConnectionType,
    private val chatTitleState: MutableState<String>,
    private val pendingDeleteOrEditIdsState: androidx.compose.runtime.State<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    // Called once per visible index. The caller's item count must match items.size.
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws here.
        val item = items[i]
        // Only two row types are handled, and any other subtype composes nothing.
        when (item) {
            is ChatListRow.DateHeaderRow -> {
                // The full-width box with 8dp above and below centers the rounded date label in
                // the list.
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                        DateHeaderContent(item)
                    }
                }
            }
            is ChatListRow.MessageRow -> {
                val message = item.message
                // While the user id is still null, no message with a non-null sender counts as the
                // user's own.
                val isMine = message.senderId == myUserIdState.value
                // Only incoming media that is neither pending nor deleted needs local metadata. An
                // own image or a deleted incoming video is false here, so its list stays empty and
                // it is never hidden.
                val isMediaBubble = message.messageType in listOf("image", "document", "audio", "voice", "video") &&
                    !isMine && !message.isPending && !message.isDeleted
                val localMediaList = if (isMediaBubble) {
                    // The cached metadata is the initial value, so the first composition starts
                    // with what is already known instead of an empty list, and the row is not
                    // hidden for a frame when data already exists.
                    MessageRepository.observeMediaMetadataForMessage(context, message.id).collectAsState(
                        MessageRepository.getCachedMediaMetadataForMessage(message.id)
                    ).value
                } else {
                    // Non-media rows skip the query entirely.
                    emptyList()
                }
                // Keyed by message id, so a slot reused for another message starts as not missing.
                val isMediaMissing = remember(message.id) { mutableStateOf(false) }
                // The effect restarts when the message, its media status, or the emptiness of the
                // local list changes. Other changes to the list contents do not restart it.
                LaunchedEffect(message.id, isMediaBubble, localMediaList.isNotEmpty()) {
                    revalidateMedia(isMediaBubble, localMediaList, isMediaMissing)
                }
                // Incoming media without local metadata stays hidden until the check above marks it missing.
                // It keeps one dp of height: the list takes a row of no height for one scrolled past,
                // which left a bubble that arrived at the newest message below the view once shown.
                if (isMediaBubble && localMediaList.isEmpty() && !isMediaMissing.value) {
                    Spacer(Modifier.height(1.dp))
                    // Returning early skips every effect and gesture below, so the status sync at
                    // the next step starts only once the row is actually shown.
                    return
                }
                // Keyed only by the message id, so it runs once per message when the row enters
                // composition, with the values captured at launch, and not on each later status
                // change.
                LaunchedEffect(message.id) { syncMessageStatus(isMine, message, context) }
                // The list is snapshot state, so toggling selection recomposes this row.
                val isSelected = selectedMessageIds.contains(message.id)
                // Per-message horizontal offset used while swiping. It resets to 0 when the slot
                // shows a different message.
                val altDragOffsetX = remember(message.id) { mutableFloatStateOf(0f) }
                // Tied to this row's composition, so any return animation still running is
                // cancelled when the row leaves.
                val bubbleScope = rememberCoroutineScope()
                // At density 2.0 the trigger distance is 128px and the maximum visible drag is
                // 180px.
                val bubbleDragTriggerDistancePx = with(LocalDensity.current) { 64.dp.toPx() }
                val bubbleMaxDragDistancePx = with(LocalDensity.current) { 90.dp.toPx() }
                // The gesture below outlives recompositions, so it reads the message as it is now.
                val swipedMessage by rememberUpdatedState(message)
                // The background comes before the offset in the chain, so the selection highlight
                // stays in place while the swiped content moves.
                val bubbleRowModifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.25f) else androidx.compose.ui.graphics.Color.Transparent)
                    .padding(vertical = 1.dp)
                    .offset { IntOffset(altDragOffsetX.floatValue.roundToInt(), 0) }
                    // Swipe a bubble sideways past the trigger distance to reply to it
                    .pointerInput(message.id) {
                        // Restarted along with the gesture block when the message id changes, and
                        // zeroed at the start of every drag.
                        var totalDrag = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { totalDrag = 0f },
                            onDragEnd = {
                                bubbleScope.launch {
                                    // The decision uses the total drag, not the clamped offset. At
                                    // density 2.0, a drag totalling 150px passes the 128px
                                    // trigger.
                                    if (totalDrag.absoluteValue > bubbleDragTriggerDistancePx) {
                                        // The reply target is the current message, and a deleted
                                        // message never becomes one.
                                        if (!swipedMessage.isDeleted) replyingToState.value = swipedMessage
                                    }
                                    // Animates from wherever the bubble was released back to 0,
                                    // writing each frame into the offset.
                                    animate(altDragOffsetX.floatValue, 0f) { value, _ -> altDragOffsetX.floatValue = value }
                                }
                            },
                            onDragCancel = { bubbleScope.launch { animate(altDragOffsetX.floatValue, 0f) { value, _ -> altDragOffsetX.floatValue = value } } },
                            onHorizontalDrag = { change, dragAmount ->
                                change.consume()
                                totalDrag += dragAmount
                                altDragOffsetX.floatValue = totalDrag.coerceIn(0f, bubbleMaxDragDistancePx)
                            }
                        )
                    }
                    .combinedClickable(
                        onLongClick = {
                            if (!message.isDeleted) {
                                // A long press toggles this message and always turns selection
                                // mode on, even when it just removed the message from the
                                // selection.
                                if (selectedMessageIds.contains(message.id)) selectedMessageIds.remove(message.id) else selectedMessageIds.add(message.id)
                                isSelectionModeState.value = true
                            }
                        },
                        onClick = {
                            if (isSelectionModeState.value) {
                                // Outside selection mode a tap does nothing here.
                                if (selectedMessageIds.contains(message.id)) selectedMessageIds.remove(message.id) else selectedMessageIds.add(message.id)
                            }
                        }
                    )
                // Own messages are pushed to the end of the row and others to the start.
                Row(
                    modifier = bubbleRowModifier,
                    horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Selection takes precedence over ownership, so a selected own message loses
                    // its container color.
                    val bubbleColor = when {
                        isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
                        isMine -> MaterialTheme.colorScheme.primaryContainer
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }
                    // Bubbles are capped at 280dp wide. The border appears only on unselected own
                    // bubbles, and only when the theme provides a border color.
                    Surface(
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp).widthIn(max = 280.dp),
                        shape = MaterialTheme.shapes.medium,
                        color = bubbleColor,
                        border = if (isMine && !isSelected) HalaTheme.extendedColors.sentBubbleBorder?.let { BorderStroke(1.6.dp, it) } else null,
                    ) {
                        // The same isMediaMissing holder given to the revalidation effect is
                        // passed on, so the bubble sees that flag's current value.
                        MessageBubble(
                            message = message,
                            ctx = context,
                            isMine = isMine,
                            imageRefreshVersion = imageRefreshVersion,
                            scope = coroutineScope,
                            localFileDetailsList = localMediaList,
                            videoRefreshVersion = videoRefreshVersion,
                            messages = messagesState,
                            listState = listState,
                            expandedMessageIds = expandedMessageIds,
                            cancelledMessageIds = cancelledMessageIds,
                            activeSendJobs = activeSendJobs,
                            isSelectionMode = isSelectionModeState,
                            selectedMessageIds = selectedMessageIds,
                            albumViewerItems = albumViewerItemsState,
                            albumViewerStartIndex = albumViewerStartIndexState,
                            albumViewerCaption = albumViewerCaptionState,
                            currentlyPlayingMessageId = currentlyPlayingMessageIdState,
                            senderIdToOpen = contactDetailToShowState,
                            unresumableUploadMessageId = unresumableUploadMessageIdState,
                            isMediaMissing = isMediaMissing,
                            mediaRevalidationTick = mediaRevalidationTickState,
                            connectionType = currentConnectionType,
                            myUserId = myUserIdState,
                            chatTitle = chatTitleState,
                            pendingDeleteOrEdit = pendingDeleteOrEditIdsState,
                        )
                    }
                }
            }
        }
    }
}
