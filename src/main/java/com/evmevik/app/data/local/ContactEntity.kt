package com.evmevik.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A device contact keyed by its normalised phone number; userId is set once it is matched on Hala.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val phone: String,
    val name: String,
    val userId: String?,
    val isOnHala: Boolean,
)
