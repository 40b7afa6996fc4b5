package com.evmevik.app.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.serialization.Serializable

class SendWorker(
    internal val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Property names become the serialized keys as written, so renaming one changes the encoded
     * field name.
     */
    @Serializable
    private data class NewImageRowInsertForWorker(
        val message_id: String,
        val image_url: String,
        val position: Int,
        val thumbnail_url: String? = null,
        val size_bytes: Long? = null,
        val width: Int? = null,
        val height: Int? = null
    )

}
