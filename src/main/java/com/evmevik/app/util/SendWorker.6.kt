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
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.withTimeout
import java.io.File

class SendWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        // 60 MB client-side cap for videos.
        private const val VIDEO_LOCAL_MAX_BYTES = 60L * 1024 * 1024
    }

    /**
     * Compresses the video, waits for the compressed file's size to settle,
     * extracts thumbnail data, uploads the video to `chat_videos` and the
     * thumbnail to `chat-images`, then records the item as UPLOADED.
     */
    private suspend fun uploadVideoItem(
        item: SendItemEntity,
        uploadFile: File
    ) {
        val dao = HalaDatabase.getInstance(applicationContext).sendItemDao()

        // An item that already has a remote URL is not uploaded again, so a rerun of this work
        // does not create a duplicate object.
        if (item.remoteUrl != null) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_SKIP_REUPLOAD_ALREADY_HAS_URL itemId=${item.itemId}")
            return
        }

        val timings = mutableListOf<Pair<String, Long>>()

        val compressStart = System.currentTimeMillis()
        val outcome = MediaRepository.compressVideoWithPreCheck(
            applicationContext,
            Uri.fromFile(uploadFile),
            item.itemId,
            item.index
        )
        timings.add("compressVideoWithPreCheck" to (System.currentTimeMillis() - compressStart))

        val stabilityCheckStart = System.currentTimeMillis()
        val compressed: File? = when (outcome) {
            is com.evmevik.app.data.remote.db.MediaRepository.CompressionOutcome.Compressed -> outcome.file
            is com.evmevik.app.data.remote.db.MediaRepository.CompressionOutcome.SkippedAlreadyEfficient -> null
            is com.evmevik.app.data.remote.db.MediaRepository.CompressionOutcome.Failed -> null
        }
        if (compressed != null) {
            // Wait until the compressed file's size stops changing (checked up to 5 times).
            var lastSize: Long = -1
            // At most 5 checks with 300 ms sleeps, about 1.5 s of waiting. Once the size repeats
            // and is above 10000 bytes, the remaining checks skip the sleep.
            for (attempt in 0 until 5) {
                val s: Long = compressed.length()
                if (s == lastSize && s > 10000) {
                    continue
                }
                lastSize = s
                kotlinx.coroutines.delay(300)
            }
        }
        timings.add("stabilityCheckLoop" to (System.currentTimeMillis() - stabilityCheckStart))

        val thumbnailStart = System.currentTimeMillis()
        // Compressed output of 10000 bytes or less is not used, and the original file is sent
        // instead.
        val finalFile = if (compressed != null && compressed.length() > 10000) {
            compressed
        } else {
            uploadFile
        }

        // Client-side pre-flight check: videos over 60 MB are rejected as a
        // permanent failure before any upload.
        if (finalFile.length() > VIDEO_LOCAL_MAX_BYTES) {
            // The limit is 60 × 1024 × 1024 = 62,914,560 bytes. Anything larger fails permanently,
            // before any upload starts.
            throw PermanentSendException(
                "Video is too large to send reliably (max 60 MB): ${finalFile.length()} bytes"
            )
        }

        val thumbnailData = MediaRepository.extractVideoThumbnailData(applicationContext, finalFile)
        timings.add("extractVideoThumbnailData" to (System.currentTimeMillis() - thumbnailStart))

        val uploadStart = System.currentTimeMillis()
        // The random 8-character suffix gives each run a new object name for the same item.
        val videoFileName = "${item.itemId}_${java.util.UUID.randomUUID().toString().take(8)}.mp4"
        try {
            withTimeout(180_000) {
                uploadVideoFile(finalFile, dao, item, videoFileName)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other upload errors are wrapped as TransientSendException, and the original cause is
            // kept.
            throw TransientSendException("Upload failed: ${e::class.simpleName}: ${e.message}", e)
        }
        timings.add("mainVideoUpload" to (System.currentTimeMillis() - uploadStart))

        val thumbUploadStart = System.currentTimeMillis()
        val remoteVideoUrl = SupabaseClient.client.storage
            .from("chat_videos")
            .publicUrl(videoFileName)

        // A thumbnail failure is not fatal. The item is still recorded with a null preview URL.
        val remoteThumbUrl: String? = thumbnailData.thumbnailBytes?.let { bytes ->
            try {
                val name = "thumb_${item.itemId}_${java.util.UUID.randomUUID().toString().take(8)}.jpg"
                SupabaseClient.client.storage.from("chat-images").upload(name, bytes)
                SupabaseClient.client.storage.from("chat-images").publicUrl(name)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SyncDebugLog.log(
                    applicationContext,
                    "SEND_WORKER_VIDEO_THUMBNAIL_FAILED_NONFATAL itemId=${item.itemId} message=${e.message}"
                )
                null
            }
        }
        timings.add("thumbnailUpload" to (System.currentTimeMillis() - thumbUploadStart))

        val totalMs = timings.sumOf { it.second }
        SyncDebugLog.log(
            applicationContext,
            "VIDEO_SEND_TIMING_BREAKDOWN itemId=${item.itemId} totalMs=$totalMs originalSizeBytes=${uploadFile.length()} uploadSizeBytes=${finalFile.length()} steps=${timings.joinToString(", ") { "${it.first}=${it.second}ms" }}"
        )

        // Size is read before the compressed copy is deleted, because length() on a deleted file
        // returns 0.
        val finalSize = finalFile.length()
        // Only the compressed copy is deleted, never the caller's source file.
        if (compressed != null && compressed != uploadFile) {
            compressed.delete()
        }

        dao.updateState(
            id = item.itemId,
            state = SendItemState.UPLOADED,
            remoteUrl = remoteVideoUrl,
            remotePreviewUrl = remoteThumbUrl,
            fileSizeBytes = finalSize,
            width = thumbnailData.width,
            height = thumbnailData.height,
            durationMs = thumbnailData.durationMs,
            now = System.currentTimeMillis()
        )
    }

}
