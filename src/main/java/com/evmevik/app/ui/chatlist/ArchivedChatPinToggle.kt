/*
 * Toggles a chat's pin; unpinning always runs, pinning only while fewer than three chats are
 * pinned.
 */
package com.evmevik.app.ui.chatlist

import com.evmevik.app.data.local.ChatDao
import com.evmevik.app.data.local.ChatEntity

internal suspend fun archivedChatPinToggle(selectedChat: ChatEntity, dao: ChatDao) {
    if (selectedChat.isPinned || dao.getPinnedCount() < 3) {
        dao.setPinned(selectedChat.id, !selectedChat.isPinned)
    }
}
