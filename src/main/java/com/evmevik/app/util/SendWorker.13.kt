package com.evmevik.app.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.serialization.Serializable

/**
 * WorkManager's default factory builds this worker reflectively, so keep exactly the (Context,
 * WorkerParameters) constructor.
 */
class SendWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    // Serializable payloads describing the audio and document rows the worker inserts.
@Serializable
    private data class NewAudioRowInsertForWorker(
        val message_id: String,
        val audio_url: String,
        val file_name: String,
        val file_size: Long,
        val duration_seconds: Int?,
        val mime_type: String?
    )

    /**
     * Property names become the serialized keys, so renaming a snake_case field here or in the
     * audio row changes the encoded payload.
     */
    @Serializable
    private data class NewDocumentRowInsertForWorker(
        val message_id: String,
        val document_url: String,
        val document_name: String,
        val document_size: Long,
        val mime_type: String?
    )

}
