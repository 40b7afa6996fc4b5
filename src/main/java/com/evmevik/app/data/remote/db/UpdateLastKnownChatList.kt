/*
 * Replaces ChatRepository's shared lastKnownChatList with the given chat entities.
 */
package com.evmevik.app.data.remote.db

import com.evmevik.app.data.local.ChatEntity

internal suspend fun updateLastKnownChatList(list: List<ChatEntity>) {
    ChatRepository.lastKnownChatList = list
}
