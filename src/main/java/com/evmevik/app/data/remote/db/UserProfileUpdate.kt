/*
 * Holds a serializable set of nullable profile text and link fields for a user.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are used as the serialized keys exactly as written.
 */
@Serializable
internal data class UserProfileUpdate(
    val name: String?,
    val about: String?,
    val website: String?,
    val business_email: String?,
    val business_directory_link: String?,
    val instagram_url: String?,
    val tiktok_url: String?,
    val youtube_url: String?,
    val facebook_url: String?,
)
