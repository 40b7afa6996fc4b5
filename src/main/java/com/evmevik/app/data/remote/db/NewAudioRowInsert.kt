/*
 * Serializable record linking an audio file to a message; its duration and MIME type may be null.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
data class NewAudioRowInsert(
    val message_id: String,
    val audio_url: String,
    val file_name: String,
    val file_size: Long,
    val duration_seconds: Int?,
    val mime_type: String?
)
