/*
 * Serializable body carrying one required phone number, with no default value.
 */
package com.evmevik.app.data.remote.auth

import kotlinx.serialization.Serializable

@Serializable
data class StartVerificationRequest(
    val phone_number: String,
)
