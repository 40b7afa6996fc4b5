/*
 * Serializable reply; each field defaults to null, so absent keys still decode.
 */
package com.evmevik.app.data.remote.auth

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionResponse(
    val auth_user_id: String? = null,
    val token_hash: String? = null,
    val error: String? = null,
)
