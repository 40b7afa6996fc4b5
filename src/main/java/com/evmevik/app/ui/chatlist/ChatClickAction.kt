package com.evmevik.app.ui.chatlist

import com.evmevik.app.data.local.ChatEntity

/**
 * ChatClickAction - click handler that opens the given chat by passing its id and title
 * to `onChatClick`.
 */
internal class ChatClickAction(
    private val onChatClick: (String, String) -> Unit,
    private val chat: ChatEntity
) : () -> Unit {
    /**
     * Passes the id and title of the chat given at construction.
     */
    override fun invoke() { onChatClick(chat.id, chat.title) }
}
