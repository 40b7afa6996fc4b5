/*
 * Renders one row of the non-pinned section of the chat list. ChatListScreen builds an instance
 * with the current others list, the shared selection state and the busy flag, then calls it from
 * the LazyColumn item lambda with the row index. Taps and long presses go to OtherChatTapAction
 * and OtherChatLongPressAction, which write into the same selectedChatIds and isSelectionMode that
 * the screen's toolbar reads.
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
 * Same row and divider layout as PinnedChatItemContent, with identical state wiring.
 */
internal class OtherChatItemContent(
    private val items: List<ChatEntity>,
    private val onChatClick: (chatId: String, title: String) -> Unit,
    private val selectedChatIds: SnapshotStateList<String>,
    private val interactive: Boolean,
    private val coroutineScope: CoroutineScope,
    private val isSelectionMode: MutableState<Boolean>
    ) {
        /**
         * The LazyItemScope argument is not used. index stays within items because the caller sets
         * the item count to the size of the same list.
         */
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val chat = items[index]
            // The click action is rebuilt only when chat or onChatClick changes, so the row keeps
            // the same instance otherwise.
            val stableOnClick = remember(chat, onChatClick) {
                OtherChatTapAction(
                            selectedChatIds,
                            chat,
                            onChatClick,
                            isSelectionMode
                        )
            }
            // Only chat is a key here, since onChatClick is not captured.
            val stableOnLongClick = remember(chat) { OtherChatLongPressAction(selectedChatIds, chat, isSelectionMode) }

            // The row recomposes on selection changes because it reads both selection states here.
            ChatListRow(
                chat = chat,
                onClick = stableOnClick,
                onLongClick = stableOnLongClick,
                isSelected = selectedChatIds.contains(chat.id),
                isSelectionMode = isSelectionMode.value,
                interactive = interactive,
                coroutineScope = coroutineScope
            )
            // Every row, the last one included, gets a divider below it.
            HorizontalDivider()
        }
    }
