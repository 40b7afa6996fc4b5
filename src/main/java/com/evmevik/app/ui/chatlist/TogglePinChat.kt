package com.evmevik.app.ui.chatlist

import com.evmevik.app.data.local.ChatDao
import com.evmevik.app.data.local.ChatEntity

internal suspend fun togglePinChat(dao: ChatDao, chat: ChatEntity) {
    // At most three chats can be pinned at once
    if (!chat.isPinned && dao.getPinnedCount() >= 3) return
    dao.setPinned(chat.id, !chat.isPinned)
}
