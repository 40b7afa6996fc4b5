/*
 * Serializable data for inserting one chat message, where text is optional and defaults to null.
 */
package com.evmevik.app.util

import kotlinx.serialization.Serializable

@Serializable
internal data class ContactMessageInsertForWorker(
    val id: String,
    val chat_id: String,
    val sender_id: String,
    val message_type: String,
    val status: String,
    val text: String? = null,
)
