/*
 * Describes one message preview row decoded by kotlinx.serialization.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, chat_id and created_at; the other fields default to null.
 */
@Serializable
data class MessagePreviewRow(
    val id: String,
    val chat_id: String,
    val text: String? = null,
    val message_type: String? = null,
    val created_at: String,
    val deleted_at: String? = null,
)
