package com.evmevik.app.ui.chatlist

import com.evmevik.app.data.local.ChatEntity

internal class ChatListItemKeyProvider(
    private val key: (ChatEntity) -> String,
    private val items: List<ChatEntity>
    ) : (Int) -> Any {
        /**
         * Maps a position to its chat's key; index must be within items.
         */
        override fun invoke(index: Int): Any = key(items[index])
    }
