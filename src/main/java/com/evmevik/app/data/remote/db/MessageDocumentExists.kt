package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * Property name is the serialized key; private keeps it file-local.
 */
@Serializable
private data class MessageDocumentExists(val message_id: String)
