/*
 * Holds one document row to insert, linking a file to its message identifier.
 */
package com.evmevik.app.data.remote.db

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the snake_case property names exactly as written here.
 */
@Serializable
internal data class NewDocumentRowInsert(
    val message_id: String,
    val document_url: String,
    val document_name: String,
    val document_size: Long,
    val mime_type: String?
)
