/*
 * Serializable pair of a user id and a token, serialized under these exact property names.
 */
package com.evmevik.app

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokenUpsert(
    val user_id: String,
    val token: String
)
