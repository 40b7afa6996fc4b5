package com.evmevik.app.data.remote.auth

import kotlinx.serialization.Serializable

/**
 * The gateway's answer to a detected caller number; a missing verified counts as not verified.
 */
@Serializable
data class ConfirmVerificationResponse(
    val verified: Boolean? = null,
    val reason: String? = null,
)
