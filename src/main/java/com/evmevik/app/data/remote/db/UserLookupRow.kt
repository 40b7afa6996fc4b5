package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * A missing or null id or phone fails decoding.
 */
@Serializable
internal data class UserLookupRow(val id: String, val phone: String)
