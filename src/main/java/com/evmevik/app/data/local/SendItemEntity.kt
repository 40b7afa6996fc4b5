/*
 * Immutable record of one item in an outgoing message, tied to its message by messageId and
 * carrying its SendItemState plus optional upload and media details.
 */
package com.evmevik.app.data.local

/**
 * updatedAt must always be supplied, while createdAt defaults to 0.
 */
data class SendItemEntity(
    val itemId: String,
    val messageId: String,
    val index: Int,
    val mediaType: String,
    val localFilePath: String,
    val state: SendItemState,
    val remoteUrl: String? = null,
    val thumbnailUrl: String? = null,
    val sizeBytes: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val uploadedBytes: Long? = null,
    val retryCount: Int = 0,
    val lastError: String? = null,
    val textContent: String? = null,
    val updatedAt: Long,
    val createdAt: Long = 0
)
