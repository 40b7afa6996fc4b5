package com.evmevik.app.ui.chatlist

import com.evmevik.app.data.local.ChatEntity

internal class ChatListItemContentTypeProvider(
    private val contentType: (ChatEntity) -> Any?,
    private val items: List<ChatEntity>
    ) : (Int) -> Any? {
        /**
         * Maps a position to its chat's content type, which may be null.
         */
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
