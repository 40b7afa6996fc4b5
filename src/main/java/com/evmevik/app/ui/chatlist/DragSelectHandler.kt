/*
 * Turns vertical drags over the pointer-input area into jumps in the list. The touch height picks
 * a proportional item index, the list scrolls there, and the letter whose start index is closest
 * is published. Two shared Compose states track the drag: both are set or cleared at start, end
 * and cancel.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

private class DragSelectHandler(
    private val isDragging: MutableState<Boolean>,
    private val dragLetter: MutableState<Char?>,
    private val totalItems: Int,
    private val coroutineScope: CoroutineScope,
    private val letterToIndex: Map<Char, Int>,
    private val listState: LazyListState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example: with 101 items, a touch halfway down gives fraction 0.5 and index 50. The
        // clamps keep touches outside the area on the first or last item. totalItems must be at
        // least 1, since coerceIn(0, -1) throws. Letter ties go to the first entry iterated.
        detectDragGestures(
            onDragStart = {
                isDragging.value = true
            },
            onDragEnd = {
                isDragging.value = false
                dragLetter.value = null
            },
            onDragCancel = {
                isDragging.value = false
                dragLetter.value = null
            },
            onDrag = { change, _ ->
                val fraction = (change.position.y / size.height).coerceIn(0f, 1f)
                val targetIndex = (fraction * (totalItems - 1)).toInt().coerceIn(0, totalItems - 1)
                coroutineScope.launch { listState.scrollToItem(targetIndex) }
                val nearestLetter = letterToIndex.entries
                    .minByOrNull { (_, idx) -> abs(idx - targetIndex) }
                dragLetter.value = nearestLetter?.key
            }
        )
    }
}
