package com.evmevik.app.util

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.MediaRepository
import io.github.jan.supabase.exceptions.UnknownRestException
import io.github.jan.supabase.storage.UploadStatus
import io.github.jan.supabase.storage.storage
import io.github.jan.supabase.storage.uploadAsFlow
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

class SendWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Uploads one image item and marks it UPLOADED. Throws PermanentSendException when the image
     * cannot be compressed and TransientSendException when the upload fails.
     */
    private suspend fun uploadImageItem(
        item: SendItemEntity,
        file: File
    ) {
        val dao = HalaDatabase.getInstance(applicationContext).sendItemDao()

        // An item that already has a remote URL was uploaded on an earlier run, so it is not sent
        // again.
        if (item.remoteUrl != null) {
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_SKIP_REUPLOAD_ALREADY_HAS_URL itemId=${item.itemId}"
            )
            return
        }

        val compressed = try {
            MediaRepository.compressImageForWorker(
                applicationContext,
                Uri.fromFile(file)
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that stopping the worker is not turned into a permanent
            // failure by the catch below.
            throw e
        } catch (e: Exception) {
            // Compression failed — not retryable
            throw PermanentSendException("Compression failed", e)
        } ?: run {
            // compressImageForWorker returned null — not retryable
            throw PermanentSendException("Compression returned null")
        }

        // The random suffix gives each call its own object name, e.g. "abc_1a2b3c4d.jpg" for item
        // "abc".
        val fileName = "${item.itemId}_${UUID.randomUUID().toString().take(8)}.jpg"

        dao.updateState(
            itemId = item.itemId,
            state = SendItemState.UPLOADING,
            bytesUploaded = compressed.size.toLong(),
            lastAttemptAt = System.currentTimeMillis()
        )

        try {
            // Starting at -1 makes the first progress event always be written.
            var lastLoggedBucket = -1L
            SupabaseClient.client.storage.from("chat-images")
                .uploadAsFlow(fileName, compressed)
                .collect { status ->
                    if (status is UploadStatus.Progress) {
                        // Persist progress in 10% steps to limit database writes
                        val bucket = status.totalBytesSend * 10 / compressed.size.coerceAtLeast(1)
                        // With 1,000,000 bytes, 250,000 sent gives bucket 2. At most eleven writes
                        // (buckets 0 to 10) happen per upload.
                        if (bucket != lastLoggedBucket) {
                            lastLoggedBucket = bucket
                            dao.updateState(
                                itemId = item.itemId,
                                state = SendItemState.UPLOADING,
                                bytesUploaded = status.totalBytesSend,
                                lastAttemptAt = System.currentTimeMillis()
                            )
                        }
                    }
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: UnknownRestException) {
            // An "already exists" error means the object is in storage, so the upload counts as
            // done. Any other error is thrown as transient.
            val isAlreadyExists = e.message.orEmpty().contains("already exists", ignoreCase = true)
            if (isAlreadyExists) {
                // Treat as success — file is already there
            } else {
                throw TransientSendException(
                    "Upload failed: ${e::class.simpleName}: ${e.message}", e
                )
            }
        } catch (e: Exception) {
            throw TransientSendException(
                "Upload failed: ${e::class.simpleName}: ${e.message}", e
            )
        }

        val publicUrl = SupabaseClient.client.storage
            .from("chat-images")
            .publicUrl(fileName)

        var thumbnailUrl: String? = null
        val extractedThumbnail = try {
            MediaRepository.extractImageThumbnailDataForWorker(compressed)
        } catch (e: Exception) {
            null
        }
        // The thumbnail is optional. Any failure here is logged, the thumbnail URL stays null and
        // the item is still marked UPLOADED.
        if (extractedThumbnail?.thumbnailBytes != null) {
            try {
                // "abc_1a2b3c4d.jpg" becomes "thumb_abc_1a2b3c4d.jpg".
                val thumbnailFileName = "thumb_${fileName.removeSuffix(".jpg")}.jpg"
                try {
                    SupabaseClient.client.storage
                        .from("chat-images")
                        .upload(thumbnailFileName, extractedThumbnail.thumbnailBytes)
                } catch (e: UnknownRestException) {
                    val isAlreadyExists = e.message.orEmpty().contains("already exists", ignoreCase = true)
                    // Other errors go to the outer catch, which logs them as non-fatal.
                    if (!isAlreadyExists) throw e
                }
                thumbnailUrl = SupabaseClient.client.storage
                    .from("chat-images")
                    .publicUrl(thumbnailFileName)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SyncDebugLog.log(
                    applicationContext,
                    "SEND_WORKER_THUMBNAIL_FAILED_NONFATAL itemId=${item.itemId} message=${e.message}"
                )
                thumbnailUrl = null
            }
        }

        dao.updateState(
            itemId = item.itemId,
            state = SendItemState.UPLOADED,
            remoteUrl = publicUrl,
            remoteThumbnailUrl = thumbnailUrl,
            bytesUploaded = compressed.size.toLong(),
            mediaWidth = extractedThumbnail?.width,
            mediaHeight = extractedThumbnail?.height,
            lastAttemptAt = System.currentTimeMillis()
        )

    }

    private class PendingSendMessage(
        val itemId: String,
        val chatId: String,
        val senderDeviceId: String,
        val messageId: String,
        val message: ChatMessage,
        val clientLastModifiedTs: Long
    )
}
