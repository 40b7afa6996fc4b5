/*
 * Plain chat list entry; last message time and sender may be null.
 */
package com.evmevik.app.data.remote.db

data class ChatListItem(
    val chatId: String,
    val title: String,
    val lastMessagePreview: String,
    val lastMessageTime: String?,
    val lastMessageSenderId: String? = null,
)
