package com.evmevik.app.data.remote.db

/**
 * Metadata of an uploaded chat video: its public URL, position, optional
 * thumbnail URL, size and optional dimensions and duration.
 */
data class UploadedVideoInfo(
    val url: String,
    val index: Int,
    val thumbnailUrl: String?,
    val sizeBytes: Long,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?
)
