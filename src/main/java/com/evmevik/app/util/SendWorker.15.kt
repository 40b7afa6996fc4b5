package com.evmevik.app.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.serialization.Serializable

/**
 * WorkManager runs this as a CoroutineWorker; its video row type is private, so only this worker
 * can construct those rows.
 */
class SendWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    // Serializable fields of one video row to insert.
    @Serializable
    private data class NewVideoRowInsertForWorker(
        val message_id: String,
        val video_url: String,
        val position: Int,
        val thumbnail_url: String?,
        val size_bytes: Long,
        val width: Int?,
        val height: Int?,
        val duration_ms: Long?
    )

}
