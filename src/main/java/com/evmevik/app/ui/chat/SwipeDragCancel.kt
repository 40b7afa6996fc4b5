/*
 * On a cancelled drag, launches settleSwipeOffset in swipeScope with the current offset and the
 * offset state.
 */
package com.evmevik.app.ui.chat

import kotlinx.coroutines.launch

internal class SwipeDragCancel(
    private val swipeScope: kotlinx.coroutines.CoroutineScope,
    private val swipeOffsetX: androidx.compose.runtime.MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // The offset is read before the launch, so settling starts from the value at cancel time.
        val snapshotOffset = swipeOffsetX.floatValue
        swipeScope.launch { settleSwipeOffset(snapshotOffset, swipeOffsetX) }
    }
}
