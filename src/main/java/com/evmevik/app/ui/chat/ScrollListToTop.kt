/*
 * Jumps the list at once to its first item, without animation.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollListToTop(listState: LazyListState) {
    listState.scrollToItem(0)
}
