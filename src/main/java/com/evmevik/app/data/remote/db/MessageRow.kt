/*
 * Holds one message record for kotlinx serialization, with each snake_case property name used
 * directly as its serialized field name.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, chat_id, sender_id or created_at is missing; any other absent field takes
 * its default, so status becomes "sent" and the rest become null.
 */
@Serializable
data class MessageRow(
    val id: String,
    val chat_id: String,
    val sender_id: String,
    val text: String? = null,
    val message_type: String? = null,
    val status: String = "sent",
    val created_at: String,
    val deleted_at: String? = null,
    val voice_url: String? = null,
    val reply_to_id: String? = null,
    val reply_to_text: String? = null,
    val reply_to_sender_id: String? = null,
    val reply_to_type: String? = null,
    val edited_at: String? = null,
    val updated_at: String? = null,
    val media_count: Int? = null
)
