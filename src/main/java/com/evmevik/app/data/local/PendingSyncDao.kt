/*
 * Queues sync operations per message id and operation name in Room: rows are enqueued, read oldest
 * first, counted on each attempt and deleted when confirmed.
 */
package com.evmevik.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingSyncDao {
    /**
     * Oldest first, so queued operations replay in the order they were added.
     */
    @Query("SELECT * FROM pending_sync_operations ORDER BY createdAt ASC")
    suspend fun getAllPending(): List<PendingSyncEntity>

    // Emits the ids of messages that have a queued sync operation
    @Query("SELECT messageId FROM pending_sync_operations")
    fun observePendingDeleteOrEditMessageIds(): Flow<List<String>>

    @Query("SELECT EXISTS(SELECT 1 FROM pending_sync_operations WHERE messageId = :messageId AND operation = :operation)")
    suspend fun hasPendingSync(messageId: String, operation: String): Boolean

    /**
     * A conflicting row is overwritten rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(op: PendingSyncEntity)

    /**
     * If no row matches the pair, the table is left unchanged.
     */
    @Query("UPDATE pending_sync_operations SET retryCount = retryCount + 1, lastAttemptAt = :now WHERE messageId = :messageId AND operation = :operation")
    suspend fun recordAttempt(messageId: String, operation: String, now: Long)

    /**
     * Room re-emits the observed id list after this delete.
     */
    @Query("DELETE FROM pending_sync_operations WHERE messageId = :messageId AND operation = :operation")
    suspend fun confirm(messageId: String, operation: String)
}
