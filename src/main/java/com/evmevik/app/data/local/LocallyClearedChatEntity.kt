package com.evmevik.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Tombstones chats the user cleared locally, with the cutoff time of the clear.
 */
@Entity(tableName = "locally_cleared_chats")
data class LocallyClearedChatEntity(
    @PrimaryKey val chatId: String,
    val lastMessageTimeAtClear: String?,
)
