package com.evmevik.app.util

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evmevik.app.data.local.SendItemEntity
import java.io.File
import kotlinx.serialization.Serializable

class SendWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * Property names become the JSON keys as written, so renaming a field changes the key it is
     * sent under; keep the snake_case spelling.
     */
    @Serializable
    private data class FinalizeAudioMessageInsert(
        val id: String,
        val chat_id: String,
        val sender_id: String,
        val message_type: String,
        val status: String,
        val text: String?,
    )

    /**
     * Same fields and key names as the audio insert, but a separate type.
     */
    @Serializable
    private data class FinalizeDocumentMessageInsert(
        val id: String,
        val chat_id: String,
        val sender_id: String,
        val message_type: String,
        val status: String,
        val text: String?,
    )

    companion object {
        // Builds a file:// URI string for the item's local file.
        private fun localFileUri(item: SendItemEntity): String = Uri.fromFile(File(item.localFilePath)).toString()
    }
}
