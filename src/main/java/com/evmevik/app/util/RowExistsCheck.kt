/*
 * Carries one message_id string, serialized by kotlinx.serialization under that exact key name.
 */
package com.evmevik.app.util

import kotlinx.serialization.Serializable

@Serializable
data class RowExistsCheck(val message_id: String)
