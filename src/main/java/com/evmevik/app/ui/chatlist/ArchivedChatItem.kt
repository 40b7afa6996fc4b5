package com.evmevik.app.ui.chatlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.evmevik.app.data.local.ChatEntity

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ArchivedChatItem(
    items: List<ChatEntity>,
    index: Int,
    onChatClick: (String, String) -> Unit,
    interactive: Boolean,
    coroutineScope: CoroutineScope,
    selectedChatId: MutableState<String?>,
) {
    val chat = items[index]
    ChatListRow(
        chat = chat,
        onClick = remember(onChatClick, chat) { { onChatClick(chat.id, chat.title) } },
        onLongClick = remember(chat) { { selectedChatId.value = chat.id } },
        isSelected = chat.id == selectedChatId.value,
        isInteractionEnabled = interactive,
        coroutineScope = coroutineScope,
    )
    HorizontalDivider()
}
