/*
 * Scrolls the list to the search match the UI currently points at. It suspends until jumpToMatch
 * returns, passing it the matches, the list state, the message list and the index as a plain
 * value.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.evmevik.app.data.local.MessageEntity

/**
 * Scrolls to the search match at the current index without changing that index.
 */
internal suspend fun jumpToCurrentMatch(
    currentMatchIndex: MutableState<Int>,
    searchMatches: List<MessageEntity>,
    listState: LazyListState,
    messages: MutableState<List<MessageEntity>>
) {
    // The index is read once, before the suspending call, so a change made during the scroll does
    // not alter the target.
    val index = currentMatchIndex.value
    jumpToMatch(searchMatches, listState, messages, index)
}
