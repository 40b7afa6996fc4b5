/*
 * Serializable session status; when decoding, missing fields default to null and false.
 */
package com.evmevik.app.data.remote.auth

import kotlinx.serialization.Serializable

@Serializable
data class SessionStatusResponse(
    val expected_caller_number: String? = null,
    val queued: Boolean = false,
)
