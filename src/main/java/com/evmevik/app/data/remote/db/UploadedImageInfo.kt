package com.evmevik.app.data.remote.db

/**
 * Everything that travels with one uploaded image from
 * [uploadImage]. `thumbnailUrl` is null when no thumbnail bytes
 * were extracted or the thumbnail upload itself failed (see
 * [uploadImage] for the non-fatal policy).
 */
data class UploadedImageInfo(
    val url: String,
    val index: Int,
    val thumbnailUrl: String?,
    val sizeBytes: Long,
    val width: Int?,
    val height: Int?
)
