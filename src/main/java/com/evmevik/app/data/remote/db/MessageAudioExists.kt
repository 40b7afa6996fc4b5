/*
 * Holds one message identifier, serialized by kotlinx.serialization under the key message_id.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
internal data class MessageAudioExists(val message_id: String)
