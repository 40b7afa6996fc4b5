package com.evmevik.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.evmevik.app.data.local.MessageEntity

/**
 * Same as jumpToCurrentMatch: scrolls to the current match, leaving the index unchanged.
 */
internal suspend fun scrollToCurrentMatch(
    currentMatchIndex: MutableState<Int>,
    searchMatches: List<MessageEntity>,
    listState: LazyListState,
    messages: MutableState<List<MessageEntity>>
) {
    val index = currentMatchIndex.value
    jumpToMatch(searchMatches, listState, messages, index)
}
