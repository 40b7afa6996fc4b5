/*
 * Replaces the cached message list for a chat, storing empty lists as well.
 */
package com.evmevik.app.data.remote.db

import com.evmevik.app.data.local.MessageEntity

internal class MessagesListCacher(
    private val chatId: String,
) {
    operator fun invoke(list: List<MessageEntity>) {
        MessageRepository.messagesListCache[chatId] = list
    }
}
