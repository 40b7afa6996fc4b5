package com.evmevik.app.util

import kotlinx.serialization.Serializable

/**
 * Serializable payload of a text send, with optional reply metadata.
 */
@Serializable
data class TextSendPayload(
    val text: String,
    val replyToId: String? = null,
    val replyToText: String? = null,
    val replyToSenderId: String? = null,
    val replyToType: String? = null,
)
