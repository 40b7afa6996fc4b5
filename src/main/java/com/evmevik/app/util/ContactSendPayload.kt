/*
 * Serializable pair of a contact's name and phone number for sending.
 */
package com.evmevik.app.util

import kotlinx.serialization.Serializable

@Serializable
data class ContactSendPayload(
    val contactName: String,
    val phoneNumber: String
)
