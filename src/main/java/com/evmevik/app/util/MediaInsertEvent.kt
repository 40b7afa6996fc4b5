package com.evmevik.app.util

import com.evmevik.app.data.local.MediaType

/**
 * Describes a media item that belongs to a message.
 */
data class MediaInsertEvent(
    val messageId: String,
    val mediaType: MediaType,
    val mediaId: String,
)
