/*
 * Serializable payload for inserting a message without an id; message_type defaults to "text" and
 * status to "sent".
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
data class NewMessageInsert(
    val chat_id: String,
    val sender_id: String,
    val text: String,
    val message_type: String = "text",
    val status: String = "sent"
)
