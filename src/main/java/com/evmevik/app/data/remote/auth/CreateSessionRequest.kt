/*
 * Serializable payload with one required field, the phone number string.
 */
package com.evmevik.app.data.remote.auth

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionRequest(
    val phone: String,
)
