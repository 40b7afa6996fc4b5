/*
 * Serializable record holding one message ID for video-existence lookups.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
internal data class MessageVideoExists(val message_id: String)
