/*
 * Returns a chat from the archive by clearing its archived flag locally.
 */
package com.evmevik.app.ui.chatlist

import com.evmevik.app.data.local.ChatDao
import com.evmevik.app.data.local.ChatEntity

internal suspend fun archivedChatUnarchive(dao: ChatDao, selectedChat: ChatEntity) {
    dao.setArchived(selectedChat.id, false)
}
