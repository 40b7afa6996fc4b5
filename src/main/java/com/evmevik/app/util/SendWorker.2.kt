package com.evmevik.app.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.exceptions.UnknownRestException
import io.github.jan.supabase.storage.UploadStatus
import io.github.jan.supabase.storage.storage
import io.github.jan.supabase.storage.uploadAsFlow
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * SendWorker — background queue processor for outgoing send items.
 *
 * FLOW per item:
 *   TEXT     → performTextSend
 *   CONTACT  → performContactSend
 *   DOCUMENT → upload to Storage (state=UPLOADING) → store public URL (state=UPLOADED)
 *   AUDIO    → upload to Storage (state=UPLOADING) → store public URL (state=UPLOADED)
 *
 * Documents/audio skip re-upload if remoteUrl is already set.
 */
class SendWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    private suspend fun uploadTextItem(item: SendItemEntity) {
        val appContext = applicationContext
        performTextSend(appContext, item)
    }

    private suspend fun uploadContactItem(item: SendItemEntity) {
        val appContext = applicationContext
        performContactSend(appContext, item)
    }

    // ──────────────────────────────────────────────────────────────────
    // Document upload
    // ──────────────────────────────────────────────────────────────────
    private suspend fun uploadDocumentItem(item: SendItemEntity, file: File) {
        val appCtx = applicationContext
        val db = HalaDatabase.getInstance(appCtx)
        val dao = db.sendItemDao()

        // Skip re-upload if URL already exists
        if (item.remoteUrl != null) {
            SyncDebugLog.log(appCtx, "SEND_WORKER_SKIP_REUPLOAD_ALREADY_HAS_URL itemId=${item.itemId}")
            return
        }

        val bytes = try {
            file.readBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A file that cannot be read will not become readable on a retry, so this is classed
            // as permanent.
            throw PermanentSendException("Could not read document file", e)
        }

        val originalName = item.fileName ?: "document"
        // "report.pdf" gives "pdf", and a name with no dot gives "bin".
        val ext = originalName.substringAfterLast('.', "bin")
        // For example "<itemId>_1a2b3c4d.pdf". The random 8-hex suffix gives each attempt a fresh
        // key.
        val fileKey = "${item.itemId}_${UUID.randomUUID().toString().take(8)}.$ext"

        // Marks the item UPLOADING with its full size before any bytes are sent.
        dao.updateState(
            itemId = item.itemId,
            newState = SendItemState.UPLOADING,
            sizeBytes = bytes.size.toLong(),
            currentTimestamp = System.currentTimeMillis()
        )

        var lastPct = -1L

        try {
            SupabaseClient.client.storage.from("chat_documents").uploadAsFlow(fileKey, bytes)
                .collect { status ->
                    if (status is UploadStatus.Progress && status.contentLength > 0) {
                        // Integer percent: 512000 of 1000000 bytes sent gives 51. The
                        // contentLength > 0 check above guards the division.
                        val pct = status.totalBytesSend * 100 / status.contentLength
                        // Limits DB writes to one per 5 points. Starting from -1, the first write
                        // happens at 4%.
                        if (pct >= lastPct + 5) {
                            lastPct = pct
                            // A failed progress write is dropped, so bookkeeping never aborts an
                            // upload in flight.
                            try {
                                dao.updateState(
                                    itemId = item.itemId,
                                    newState = SendItemState.UPLOADING,
                                    sizeBytes = bytes.size.toLong(),
                                    currentTimestamp = System.currentTimeMillis()
                                )
                            } catch (_: Exception) {}
                        }
                    }
                }
        } catch (e: CancellationException) {
            // Rethrown first so that a WorkManager cancellation is not turned into a send failure
            // by the catch-all below.
            throw e
        } catch (e: UnknownRestException) {
            // An object already stored at this key counts as uploaded, and its public URL is
            // saved.
            if ((e.message ?: "").contains("already exists", ignoreCase = true)) {
                // collision, fall through to URL build
            } else {
                throw TransientSendException("Upload failed: ${e::class.simpleName}: ${e.message}", e)
            }
        } catch (e: Exception) {
            // Network and server errors are classed as transient so the item can be retried.
            throw TransientSendException("Upload failed: ${e::class.simpleName}: ${e.message}", e)
        }

        // Built from the key rather than from the upload response, so it also serves the "already
        // exists" case.
        val publicUrl = SupabaseClient.client.storage
            .from("chat_documents").publicUrl(fileKey)

        // Save remote URL. Once it is set, a re-run skips the upload step.
        dao.updateState(
            itemId = item.itemId,
            newState = SendItemState.UPLOADED,
            remoteUrl = publicUrl,
            sizeBytes = bytes.size.toLong(),
            currentTimestamp = System.currentTimeMillis()
        )
    }

    // ──────────────────────────────────────────────────────────────────
    // Audio upload
    // ──────────────────────────────────────────────────────────────────
    private suspend fun uploadAudioItem(item: SendItemEntity, file: File) {
        val appCtx = applicationContext
        val db = HalaDatabase.getInstance(appCtx)
        val dao = db.sendItemDao()

        // In this worker remoteUrl is set only after an upload completes, so a re-run does not
        // upload again.
        if (item.remoteUrl != null) {
            SyncDebugLog.log(appCtx, "SEND_WORKER_SKIP_REUPLOAD_ALREADY_HAS_URL itemId=${item.itemId}")
            return
        }

        val bytes = try {
            file.readBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw PermanentSendException("Could not read audio file", e)
        }

        val originalName = item.fileName ?: "audio"
        // A name with no dot gets "mp3".
        val ext = originalName.substringAfterLast('.', "mp3")
        val fileKey = "${item.itemId}_${UUID.randomUUID().toString().take(8)}.$ext"

        dao.updateState(
            itemId = item.itemId,
            newState = SendItemState.UPLOADING,
            sizeBytes = bytes.size.toLong(),
            durationMs = item.durationMs,
            currentTimestamp = System.currentTimeMillis()
        )

        var lastPct = -1L

        try {
            SupabaseClient.client.storage.from("chat_audio").uploadAsFlow(fileKey, bytes)
                .collect { status ->
                    if (status is UploadStatus.Progress && status.contentLength > 0) {
                        val pct = status.totalBytesSend * 100 / status.contentLength
                        // Same 5-point throttle as the document upload.
                        if (pct >= lastPct + 5) {
                            lastPct = pct
                            try {
                                dao.updateState(
                                    itemId = item.itemId,
                                    newState = SendItemState.UPLOADING,
                                    sizeBytes = bytes.size.toLong(),
                                    durationMs = item.durationMs,
                                    currentTimestamp = System.currentTimeMillis()
                                )
                            } catch (_: Exception) {}
                        }
                    }
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw TransientSendException("Upload failed: ${e::class.simpleName}: ${e.message}", e)
        }

        val publicUrl = SupabaseClient.client.storage
            .from("chat_audio").publicUrl(fileKey)

        // Same pattern as documents: store the URL with state=UPLOADED.
        dao.updateState(
            itemId = item.itemId,
            newState = SendItemState.UPLOADED,
            remoteUrl = publicUrl,
            sizeBytes = bytes.size.toLong(),
            durationMs = item.durationMs,
            currentTimestamp = System.currentTimeMillis()
        )
    }

}
