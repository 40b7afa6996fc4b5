/*
 * Serializable chat id and creation timestamp pair, private to this file.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
private data class ChatIdCreatedAtRow(
    val chat_id: String,
    val created_at: String,
)
