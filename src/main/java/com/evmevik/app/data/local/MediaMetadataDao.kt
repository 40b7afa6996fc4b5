/*
 * Stores and reads media_metadata rows through Room, looking them up by messageId or mediaId.
 * Suspend methods query once, while the Flow variants emit again whenever the table changes.
 */
package com.evmevik.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MediaMetadataDao {
    /**
     * REPLACE removes any row that conflicts and inserts the new one, so writing a row again
     * overwrites it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MediaMetadataEntity)

    @Query("SELECT * FROM media_metadata WHERE messageId = :messageId ORDER BY messageCreatedAt ASC")
    fun observeAllForMessage(messageId: String): Flow<List<MediaMetadataEntity>>

    @Query("SELECT * FROM media_metadata WHERE messageId = :messageId ORDER BY messageCreatedAt ASC")
    suspend fun getAllForMessage(messageId: String): List<MediaMetadataEntity>

    /**
     * Emits null while no row has this mediaId.
     */
    @Query("SELECT * FROM media_metadata WHERE mediaId = :mediaId LIMIT 1")
    fun observeByMediaId(mediaId: String): Flow<MediaMetadataEntity?>

    @Query("SELECT * FROM media_metadata WHERE mediaId = :mediaId LIMIT 1")
    suspend fun getByMediaId(mediaId: String): MediaMetadataEntity?

    @Query("DELETE FROM media_metadata WHERE messageId = :messageId")
    suspend fun deleteAllForMessage(messageId: String)
}
