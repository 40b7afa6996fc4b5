/*
 * Holds a serializable user record with an id and a phone, both non-null strings.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable data class UserRow(val id: String, val phone: String)
