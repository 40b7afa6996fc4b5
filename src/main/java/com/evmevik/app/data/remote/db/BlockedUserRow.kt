/*
 * Serializable row pairing a blocker id with a blocked id, both strings.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
data class BlockedUserRow(
    val blocker_id: String,
    val blocked_id: String,
)
