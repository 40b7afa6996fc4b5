/*
 * Serializable record linking a contact name and phone number to a message.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
data class NewContactRowInsert(
    val message_id: String,
    val contact_name: String,
    val phone_number: String
)
