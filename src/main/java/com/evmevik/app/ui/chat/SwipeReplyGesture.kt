/*
 * Pointer-input handler for a swipe-to-reply gesture on a message. It runs
 * detectHorizontalDragGestures and wires three callbacks to the same swipeOffsetX state.
 * SwipeDragDelta adds to the offset and clamps it while the drag runs. SwipeReplyOnDragEnd gets
 * the threshold, the message and the replyingTo state when the finger lifts. SwipeDragCancel
 * settles the offset through settleSwipeOffset if the gesture is cancelled.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.evmevik.app.data.local.MessageEntity

internal class SwipeReplyGesture(
    private val swipeReplyThresholdPx: Float,
    private val swipeScope: kotlinx.coroutines.CoroutineScope,
    private val message: MessageEntity,
    private val swipeOffsetX: androidx.compose.runtime.MutableFloatState,
    private val replyingTo: androidx.compose.runtime.MutableState<MessageEntity?>,
    private val swipeMaxPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectHorizontalDragGestures suspends and handles one gesture after another until the
        // pointer-input coroutine is cancelled.
        detectHorizontalDragGestures(
            onDragEnd = SwipeReplyOnDragEnd(
                swipeReplyThresholdPx = swipeReplyThresholdPx,
                swipeScope = swipeScope,
                message = message,
                swipeOffsetX = swipeOffsetX,
                replyingTo = replyingTo,
            ),
            onDragCancel = SwipeDragCancel(
                swipeScope = swipeScope,
                swipeOffsetX = swipeOffsetX,
            ),
            onHorizontalDrag = SwipeDragDelta(
                swipeMaxPx = swipeMaxPx,
                swipeOffsetX = swipeOffsetX,
            ),
        )
    }
}
