package com.evmevik.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls LazyListState to a reversed index. */
internal suspend fun scrollToReversedIndex(
    listState: LazyListState,
    reversedIndex: Int
) {
    // The caller must already have converted the position into reversed list order.
    listState.animateScrollToItem(index = reversedIndex)
}
