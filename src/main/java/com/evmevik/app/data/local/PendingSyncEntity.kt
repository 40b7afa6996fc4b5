/*
 * Room row for one queued sync operation, keyed by message id and operation, so each pair holds
 * one row.
 */
package com.evmevik.app.data.local

import androidx.room.Entity

@Entity(tableName = "pending_sync_operations", primaryKeys = ["messageId", "operation"])
data class PendingSyncEntity(
    val messageId: String,
    val operation: String,    // "delete_for_everyone" | "edit"
    val retryCount: Int = 0,
    val lastAttemptAt: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis()
)
