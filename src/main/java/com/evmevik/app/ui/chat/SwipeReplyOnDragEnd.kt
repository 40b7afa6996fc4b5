package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.MessageEntity
import kotlinx.coroutines.launch

/** At drag end a swipe past the threshold replies to the message; the bubble then settles back. */
internal class SwipeReplyOnDragEnd(
    private val swipeReplyThresholdPx: Float,
    private val swipeScope: kotlinx.coroutines.CoroutineScope,
    private val message: MessageEntity,
    private val swipeOffsetX: androidx.compose.runtime.MutableFloatState,
    private val replyingTo: androidx.compose.runtime.MutableState<MessageEntity?>,
) : () -> Unit {
    override fun invoke() {
        val offset = swipeOffsetX.floatValue
        if (offset >= swipeReplyThresholdPx && !message.isDeleted) replyingTo.value = message
        swipeScope.launch { settleSwipeOffset(offset, swipeOffsetX) }
    }
}
