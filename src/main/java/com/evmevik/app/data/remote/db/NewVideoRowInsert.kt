package com.evmevik.app.data.remote.db

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A `message_videos` row: one video of a message at its position.
 */
@Serializable
data class NewVideoRowInsert(
    @SerialName("message_id") val messageId: String,
    @SerialName("video_url") val videoUrl: String,
    val position: Int,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long,
    val width: Int? = null,
    val height: Int? = null,
    @SerialName("duration_ms") val durationMs: Long? = null
)
