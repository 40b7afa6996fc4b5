/*
 * Holds one public profile record for kotlinx.serialization, with only id required and every other
 * field optional.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * Property names are used as the serialized keys exactly as written; absent keys decode to null,
 * and is_verified decodes to false.
 */
@Serializable
data class PublicProfileRow(
    val id: String,
    val phone: String? = null,
    val name: String? = null,
    val about: String? = null,
    val website: String? = null,
    val business_email: String? = null,
    val business_directory_link: String? = null,
    val instagram_url: String? = null,
    val tiktok_url: String? = null,
    val youtube_url: String? = null,
    val facebook_url: String? = null,
    val is_verified: Boolean = false
)
