/*
 * One media attachment of a message, keyed by mediaId, where dimensions, duration and thumbnail
 * default to null but remoteUrl and messageCreatedAt must always be given.
 */
package com.evmevik.app.data.local

import androidx.room.PrimaryKey

data class MediaMetadataEntity(
    @PrimaryKey val mediaId: String,
    val messageId: String,
    val mediaType: MediaType,
    val mimeType: String?,
    val fileName: String?,
    val sizeBytes: Long?,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val thumbnailUrl: String? = null,
    val remoteUrl: String,
    val messageCreatedAt: Long
)
