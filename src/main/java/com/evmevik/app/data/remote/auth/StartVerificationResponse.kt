/*
 * Serializable reply that requires a session token; the other fields default to null and false.
 */
package com.evmevik.app.data.remote.auth

import kotlinx.serialization.Serializable

@Serializable
data class StartVerificationResponse(
    val session_token: String,
    val expected_caller_number: String? = null,
    val queued: Boolean = false,
)
