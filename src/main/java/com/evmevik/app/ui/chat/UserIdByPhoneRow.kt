/*
 * Serializable single-field row that carries one user id as a string.
 */
package com.evmevik.app.ui.chat

import kotlinx.serialization.Serializable

@Serializable
internal data class UserIdByPhoneRow(val id: String)
