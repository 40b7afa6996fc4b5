package com.evmevik.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadJobDao {
    /**
     * An existing job for the same mediaId is kept as it is.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(entity: DownloadJobEntity)

    @Query("SELECT * FROM download_job WHERE mediaId = :mediaId LIMIT 1")
    fun observe(mediaId: String): Flow<DownloadJobEntity?>

    @Query("SELECT * FROM download_job WHERE mediaId = :mediaId LIMIT 1")
    suspend fun getByMediaId(mediaId: String): DownloadJobEntity?

    @Query("SELECT * FROM download_job WHERE mediaId IN (:mediaIds)")
    suspend fun getAllForMediaIds(mediaIds: List<String>): List<DownloadJobEntity>

    @Query("SELECT * FROM download_job WHERE state = :state ORDER BY updatedAt ASC LIMIT 1")
    suspend fun getNextJob(state: DownloadState): DownloadJobEntity?

    @Query("SELECT * FROM download_job WHERE state = :state")
    suspend fun getAllByState(state: DownloadState): List<DownloadJobEntity>

    @Query("SELECT * FROM download_job WHERE mediaId IN (:mediaIds)")
    fun observeAllForMediaIds(mediaIds: List<String>): Flow<List<DownloadJobEntity>>

    /**
     * Overwrites every column but mediaId; returns the number of rows changed.
     */
    @Query("UPDATE download_job SET state = :state, localPath = :localPath, progressBytes = :bytesWritten, totalBytes = :totalBytes, retryCount = :retryCount, updatedAt = :timestamp WHERE mediaId = :mediaId")
    suspend fun updateState(
        mediaId: String,
        state: DownloadState,
        localPath: String?,
        bytesWritten: Long,
        totalBytes: Long,
        retryCount: Int,
        timestamp: Long
    ): Int

    @Query("UPDATE download_job SET progressBytes = :progress, totalBytes = :total, updatedAt = :updatedAt WHERE mediaId = :mediaId")
    suspend fun updateProgress(mediaId: String, progress: Long, total: Long, updatedAt: Long)

    @Query("DELETE FROM download_job WHERE mediaId = :mediaId")
    suspend fun delete(mediaId: String)
}
