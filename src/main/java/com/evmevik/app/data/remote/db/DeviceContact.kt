/*
 * Plain holder of a contact's name and phone text, without validation.
 */
package com.evmevik.app.data.remote.db

data class DeviceContact(
    val name: String,
    val rawPhone: String
)
