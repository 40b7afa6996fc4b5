/*
 * Serializable row pairing an id with a phone; both fields are required strings.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

@Serializable
data class UserPhoneRow(val id: String, val phone: String)
