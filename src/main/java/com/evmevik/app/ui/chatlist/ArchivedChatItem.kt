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
        onClick = remember(onChatClick, chat) { ChatClickAction(onChatClick, chat) },
        onLongClick = remember(chat) { SelectChatAction(chat, selectedChatId) },
        isSelected = chat.id == selectedChatId.value,
        interactive = interactive,
        coroutineScope = coroutineScope,
    )
    HorizontalDivider()
}
