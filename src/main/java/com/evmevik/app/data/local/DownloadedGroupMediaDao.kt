package com.evmevik.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * DAO of downloaded_group_media: where each saved item of a media group lives on the device.
 */
@Dao
interface DownloadedGroupMediaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DownloadedGroupMediaEntity)

    @Query("SELECT localUri FROM downloaded_group_media WHERE messageId = :messageId AND remoteUrl = :remoteUrl LIMIT 1")
    suspend fun getLocalUri(messageId: String, remoteUrl: String): String?

    @Query("SELECT * FROM downloaded_group_media WHERE messageId = :messageId")
    suspend fun getAllForMessage(messageId: String): List<DownloadedGroupMediaEntity>

    @Query("DELETE FROM downloaded_group_media WHERE messageId = :messageId AND remoteUrl = :remoteUrl")
    suspend fun delete(messageId: String, remoteUrl: String)

    @Query("DELETE FROM downloaded_group_media WHERE messageId = :messageId")
    suspend fun deleteAllForMessage(messageId: String)
}
