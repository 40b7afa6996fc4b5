/*
 * Serializable payload for inserting a message row with a caller-supplied id, where text may be
 * null.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
internal data class NewMediaMessageInsertWithId(
    val id: String,
    val chat_id: String,
    val sender_id: String,
    val message_type: String,
    val status: String,
    val text: String? = null
)
