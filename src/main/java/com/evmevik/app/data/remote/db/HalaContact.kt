/*
 * Contact with phone and name; userId may be null, unchecked against isOnHala.
 */
package com.evmevik.app.data.remote.db

data class HalaContact(
    val userId: String?,
    val phone: String,
    val name: String,
    val isOnHala: Boolean
)
