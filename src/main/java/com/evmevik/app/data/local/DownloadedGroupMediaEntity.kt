package com.evmevik.app.data.local

import androidx.room.Entity

/**
 * The local copy of one item of a media group, keyed by its message and remote URL.
 */
@Entity(tableName = "downloaded_group_media", primaryKeys = ["messageId", "remoteUrl"])
data class DownloadedGroupMediaEntity(
    val messageId: String,
    val remoteUrl: String,
    val localUri: String,
)
