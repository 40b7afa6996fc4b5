/*
 * Holds one message_id, decoded by kotlinx.serialization from the message_id key.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
internal data class MessageImageExists(val message_id: String)
