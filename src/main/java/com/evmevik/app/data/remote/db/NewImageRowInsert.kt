package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * A `message_images` row: one image of a message at its position. Property names are the JSON keys.
 */
@Serializable
data class NewImageRowInsert(
    val message_id: String,
    val image_url: String,
    val position: Int,
    val thumbnail_url: String? = null,
    val size_bytes: Long? = null,
    val width: Int? = null,
    val height: Int? = null
)
