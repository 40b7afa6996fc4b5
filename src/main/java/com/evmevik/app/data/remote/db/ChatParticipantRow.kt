/*
 * Serializable record pairing one chat id with one user id.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
data class ChatParticipantRow(
    val chat_id: String,
    val user_id: String
)
