package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * Property name is the serialized key.
 */
@Serializable
internal data class MessageDocumentExists(val message_id: String)
