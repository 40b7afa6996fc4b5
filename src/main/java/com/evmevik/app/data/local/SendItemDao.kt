/*
 * Room DAO for send_items rows, the items that belong to a message and are kept in order_index
 * order. Items are inserted with replace semantics. Their state, upload progress and retry count
 * are then updated one item at a time by id. Items are read back per message, either once or as a
 * Flow, or across every message for those not yet UPLOADED or APPLIED.
 */
package com.evmevik.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SendItemDao {
    /**
     * On a conflict with an existing row, the new item replaces that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: SendItemEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<SendItemEntity>)

    /**
     * The Flow emits again whenever send_items changes, always in ascending order_index.
     */
    @Query("SELECT * FROM send_items WHERE messageId = :messageId ORDER BY order_index ASC")
    fun observeItemsForMessage(messageId: String): Flow<List<SendItemEntity>>

    @Query("SELECT * FROM send_items WHERE messageId = :messageId ORDER BY order_index ASC")
    suspend fun getItemsForMessage(messageId: String): List<SendItemEntity>

    /**
     * Counts items in any state other than UPLOADED or APPLIED; 0 means each item reached one of
     * those, or the message has no items.
     */
    @Query("SELECT COUNT(*) FROM send_items WHERE messageId = :messageId AND state != 'UPLOADED' AND state != 'APPLIED'")
    suspend fun countNotUploaded(messageId: String): Int

    /**
     * Nullable media fields use COALESCE, so passing null keeps the stored value, while state,
     * last_error and updated_at are always overwritten. A call with lastError left null therefore
     * clears any earlier error.
     */
    @Query(
        "UPDATE send_items SET " +
            "remote_url = COALESCE(:remoteUrl, remote_url), " +
            "thumbnail_url = COALESCE(:thumbnailUrl, thumbnail_url), " +
            "state = :state, " +
            "size_bytes = COALESCE(:sizeBytes, size_bytes), " +
            "width = COALESCE(:width, width), " +
            "height = COALESCE(:height, height), " +
            "duration_ms = COALESCE(:durationMs, duration_ms), " +
            "last_error = :lastError, " +
            "updated_at = :updatedAt " +
            "WHERE id = :itemId"
    )
    suspend fun updateState(
        itemId: String,
        state: SendItemState,
        remoteUrl: String? = null,
        thumbnailUrl: String? = null,
        sizeBytes: Long? = null,
        width: Int? = null,
        height: Int? = null,
        durationMs: Long? = null,
        lastError: String? = null,
        updatedAt: Long
    )

    /**
     * Adds one per call and stamps updated_at; an unknown id changes nothing.
     */
    @Query("UPDATE send_items SET retry_count = retry_count + 1, updated_at = :updatedAt WHERE id = :itemId")
    suspend fun incrementRetryCount(itemId: String, updatedAt: Long)

    /**
     * Writes the absolute byte count, replacing the stored value rather than adding to it.
     */
    @Query("UPDATE send_items SET uploaded_bytes = :uploadedBytes, updated_at = :updatedAt WHERE id = :itemId")
    suspend fun updateUploadProgress(itemId: String, uploadedBytes: Long, updatedAt: Long)

    /**
     * Spans all messages, least recently updated first, so the longest-untouched items come first.
     */
    @Query("SELECT * FROM send_items WHERE state != 'UPLOADED' AND state != 'APPLIED' ORDER BY updated_at ASC")
    suspend fun getAllPendingOrUploadingItems(): List<SendItemEntity>

    @Query("DELETE FROM send_items WHERE messageId = :messageId")
    suspend fun deleteItemsForMessage(messageId: String)

    /**
     * Returns null when no item has this id.
     */
    @Query("SELECT * FROM send_items WHERE id = :itemId")
    suspend fun getById(itemId: String): SendItemEntity?

    /**
     * send_item has no blurhash or storage path column, so only the remote URL is kept.
     */
    @Query("UPDATE send_item SET state = 'UPLOADED', remoteUrl = :remote WHERE messageId = :messageId AND `index` = :index")
    suspend fun markUploaded(messageId: String, index: Int, remote: String, blurhash: String?, storagePath: String?)

    @Query("SELECT COUNT(*) FROM send_item WHERE messageId = :messageId AND state = 'UPLOADED'")
    suspend fun countUploaded(messageId: String): Int

    /**
     * The stage has no column; the attempt is counted and the error replaces the last one.
     */
    @Query("UPDATE send_item SET retryCount = retryCount + 1, lastError = :error, updatedAt = :nowMs WHERE messageId = :messageId AND `index` = :index")
    suspend fun incrementItemAttempts(messageId: String, index: Int, error: String?, stage: String, nowMs: Long)
}
