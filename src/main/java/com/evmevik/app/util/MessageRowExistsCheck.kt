/*
 * Serializable holder of a single string id, encoded and decoded through kotlinx.serialization.
 */
package com.evmevik.app.util

import kotlinx.serialization.Serializable

@Serializable
data class MessageRowExistsCheck(
    val id: String
)
