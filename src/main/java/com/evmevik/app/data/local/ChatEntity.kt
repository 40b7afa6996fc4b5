package com.evmevik.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the chat list. A provisional chat is created locally before the server chat exists.
 */
@Entity(tableName = "chats")
data class ChatEntity(
    @PrimaryKey val id: String,
    val title: String,
    val lastMessagePreview: String,
    val lastMessageTime: String?,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
    val directRecipientUserId: String?,
    val directRecipientPhone: String?,
    val isProvisional: Boolean = false,
    val lastMessageSenderId: String?,
)
