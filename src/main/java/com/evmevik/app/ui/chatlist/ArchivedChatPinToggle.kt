package com.evmevik.app.ui.chatlist

import com.evmevik.app.data.local.ChatDao
import com.evmevik.app.data.local.ChatEntity

internal suspend fun archivedChatPinToggle(selectedChat: ChatEntity, archivedDao: ChatDao) {
    // Unpinning is always allowed; pinning happens only while fewer than three chats are pinned.
    if (selectedChat.isPinned || archivedDao.getPinnedCount() < 3) {
        archivedDao.setPinned(selectedChat.id, !selectedChat.isPinned)
    }
}
