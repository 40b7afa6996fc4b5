/*
 * Holds an app release's version data, decodable with kotlinx.serialization.
 */
package com.evmevik.app

import kotlinx.serialization.Serializable

/**
 * Decoding requires only versionCode, versionName and apkUrl; missing fields take the defaults
 * below.
 */
@Serializable
data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String = "",
    val minimumVersionCode: Int = 1,
    val forceUpdateAfter: String? = null
)
