package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * A single user profile row as returned by the remote database.
 */
@Serializable
data class UserProfileRow(
    val id: String,
    val name: String? = null,
    val about: String? = null,
    val website: String? = null,
    val business_email: String? = null,
    val business_directory_link: String? = null,
    val instagram_url: String? = null,
    val tiktok_url: String? = null,
    val youtube_url: String? = null,
    val facebook_url: String? = null,
    val is_verified: Boolean = false,
)
