package com.evmevik.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message the user deleted for themselves only.
 */
@Entity(tableName = "hidden_messages")
data class HiddenMessageEntity(
    @PrimaryKey val messageId: String,
)
