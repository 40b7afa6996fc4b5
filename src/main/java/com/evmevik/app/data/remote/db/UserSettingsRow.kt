/*
 * Holds one user's settings for kotlinx serialization; absent flags decode as read receipts on,
 * dark mode off.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
data class UserSettingsRow(
    val user_id: String,
    val read_receipts: Boolean = true,
    val dark_mode: Boolean = false
)
