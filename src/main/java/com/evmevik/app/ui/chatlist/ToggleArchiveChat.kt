package com.evmevik.app.ui.chatlist

import com.evmevik.app.data.local.ChatDao
import com.evmevik.app.data.local.ChatEntity

internal suspend fun toggleArchiveChat(dao: ChatDao, chat: ChatEntity) {
    val newArchived = !chat.isArchived
    // A chat being archived loses its pin
    if (newArchived && chat.isPinned) {
        dao.setPinned(chat.id, false)
    }
    dao.setArchived(chat.id, newArchived)
}
