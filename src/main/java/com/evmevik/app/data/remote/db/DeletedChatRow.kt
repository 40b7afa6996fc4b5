/*
 * Serializable record of a chat id and its deletion time, as text.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
internal data class DeletedChatRow(val chat_id: String, val deleted_at: String)
