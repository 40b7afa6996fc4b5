/*
 * Holds one serializable row linking a limiter_id to a limited_id.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized field names, so renaming them changes the format.
 */
@Serializable
data class LimitedUserRow(val limiter_id: String, val limited_id: String)
