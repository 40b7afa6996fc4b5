package com.evmevik.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Tombstones chats the user deleted locally.
 */
@Entity(tableName = "locally_deleted_chats")
data class LocallyDeletedChatEntity(
    @PrimaryKey val chatId: String,
    val lastMessageTimeAtDeletion: String?,
)
