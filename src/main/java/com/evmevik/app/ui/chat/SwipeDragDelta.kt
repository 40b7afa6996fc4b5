/*
 * Drag callback that consumes each pointer change and adds the horizontal delta to the swipe
 * offset.
 */
package com.evmevik.app.ui.chat

import androidx.compose.ui.input.pointer.PointerInputChange

internal class SwipeDragDelta(
    private val swipeMaxPx: Float,
    private val swipeOffsetX: androidx.compose.runtime.MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Float,
    ) {
        change.consume()
        // The sum is clamped to 0..swipeMaxPx: with swipeMaxPx 80, an offset of 70 plus a drag of
        // 20 gives 80, and any negative sum gives 0.
        swipeOffsetX.floatValue = (swipeOffsetX.floatValue + dragAmount).coerceIn(0f, swipeMaxPx)
    }
}
