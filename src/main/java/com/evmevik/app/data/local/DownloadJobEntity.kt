package com.evmevik.app.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The download of one media item; removed with its media_metadata row.
 */
@Entity(
    tableName = "download_job",
    foreignKeys = [
        ForeignKey(
            entity = MediaMetadataEntity::class,
            parentColumns = ["mediaId"],
            childColumns = ["mediaId"],
            onUpdate = ForeignKey.CASCADE,
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("state")]
)
data class DownloadJobEntity(
    @PrimaryKey val mediaId: String,
    val state: DownloadState,
    val localPath: String?,
    val progressBytes: Long,
    val totalBytes: Long,
    val retryCount: Int,
    val updatedAt: Long,
)
