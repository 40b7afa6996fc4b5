/*
 * Serializable contact row tied to a message by message_id, with every field required.
 */
package com.evmevik.app.util

import kotlinx.serialization.Serializable

@Serializable
internal data class ContactRowInsertForWorker(
    val message_id: String,
    val contact_name: String,
    val phone_number: String
)
