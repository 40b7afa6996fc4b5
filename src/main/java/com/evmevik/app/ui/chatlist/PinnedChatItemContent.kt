/*
 * Renders one row of the pinned section of the chat list. ChatListScreen creates it per
 * composition with the pinned list, the shared selection state and the busy flag as interactive,
 * and calls it for each index from the LazyColumn items lambda. Its tap and long-press actions
 * change selectedChatIds and isSelectionMode, which the screen's toolbar reads as well.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.ChatEntity

import kotlinx.coroutines.CoroutineScope

/**
 * Draws one chat row plus a divider below it for the item at a given position in items.
 */
internal class PinnedChatItemContent(
    private val items: List<ChatEntity>,
    private val onChatClick: (chatId: String, title: String) -> Unit,
    private val selectedChatIds: SnapshotStateList<String>,
    private val interactive: Boolean,
    private val coroutineScope: CoroutineScope,
    private val isSelectionMode: MutableState<Boolean>
    ) {
        /**
         * The LazyItemScope parameter goes unused. index is valid because the caller's item count
         * is items.size.
         */
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val chat = items[index]
            // Keyed on chat and onChatClick, so the row keeps the same click action across
            // recompositions until one of them changes.
            val stableOnClick = remember(chat, onChatClick) {
                PinnedChatTapAction(
                            selectedChatIds,
                            chat,
                            onChatClick,
                            isSelectionMode
                        )
            }
            // Keyed on chat alone, because this action does not use onChatClick.
            val stableOnLongClick = remember(chat) { PinnedChatLongPressAction(selectedChatIds, chat, isSelectionMode) }

            // Reading selectedChatIds and isSelectionMode.value here makes the row recompose when
            // the selection changes.
            ChatListRow(
                chat = chat,
                onClick = stableOnClick,
                onLongClick = stableOnLongClick,
                isSelected = selectedChatIds.contains(chat.id),
                isSelectionMode = isSelectionMode.value,
                interactive = interactive,
                coroutineScope = coroutineScope
            )
            // A divider follows every pinned row, including the last one before the first unpinned
            // row.
            HorizontalDivider()
        }
    }
