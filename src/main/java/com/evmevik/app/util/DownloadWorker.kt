/*
 * Downloads one media item, named by the "mediaId" input, as a WorkManager coroutine job and
 * tracks its progress in the local download-job table. doWork checks the job row and its media
 * metadata and marks the row DOWNLOADING. It then runs saveDownloadResult with atomic progress
 * holders and either commits success or sends the failure to handleFailure. handleFailure asks
 * WorkManager to retry until the attempt budget is used up, then marks the row FAILED. On success
 * the row becomes DOWNLOADED first, and only after that is a remote timestamp attempted, whose
 * failure never changes the result.
 */
package com.evmevik.app.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evmevik.app.data.local.DownloadJobDao
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MediaMetadataDao
import com.evmevik.app.data.local.MediaType
import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.postgrest.from
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class DownloadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Lazy, so the database is opened on first use inside doWork rather than when the worker is
     * built.
     */
    internal val downloadJobDao: DownloadJobDao by lazy {
        HalaDatabase.getInstance(applicationContext).downloadJobDao()
    }

    private val mediaMetadataDao: MediaMetadataDao by lazy {
        HalaDatabase.getInstance(applicationContext).mediaMetadataDao()
    }

    // WorkManager execution budget; once exhausted the job is marked FAILED.
    private val MAX_EXECUTION_ATTEMPTS = 6

    /**
     * A missing input or job row fails without writing any state. A row that is already DOWNLOADED
     * returns success at once, so running the job again does not download twice.
     */
    override suspend fun doWork(): Result {
        val mediaId = inputData.getString("mediaId") ?: return Result.failure()

        val entity = downloadJobDao.getByMediaId(mediaId) ?: return Result.failure()
        if (entity.state == DownloadState.DOWNLOADED) {
            SyncDebugLog.log(applicationContext, "DOWNLOAD_WORKER_ALREADY_DOWNLOADED mediaId=${mediaId.takeLast(30)}")
            return Result.success()
        }

        val metadata = mediaMetadataDao.getByMediaId(mediaId)
        // Missing metadata is final: the row goes to FAILED and its stored retry count goes up by
        // one, with no WorkManager retry.
        if (metadata == null) {
            // Metadata is missing locally; fail permanently instead of retrying.
            downloadJobDao.updateState(
                mediaId = mediaId,
                state = DownloadState.FAILED,
                localPath = null,
                bytesWritten = 0L,
                totalBytes = 0L,
                retryCount = entity.retryCount + 1,
                timestamp = System.currentTimeMillis()
            )
            return Result.failure()
        }

        // Other media types fail without updating the row, so it keeps whatever state it already
        // had.
        if (metadata.mediaType !in listOf(
                MediaType.IMAGE,
                MediaType.VIDEO,
                MediaType.DOCUMENT,
                MediaType.AUDIO,
                MediaType.VOICE
            )
        ) {
            return Result.failure()
        }

        val safeId = mediaId.takeLast(30)
        SyncDebugLog.log(applicationContext, "DOWNLOAD_WORKER_STARTED mediaId=$safeId mediaType=${metadata.mediaType} executionAttempt=$runAttemptCount")

        // Resets bytesWritten to 0 for this attempt and keeps any existing localPath. totalBytes
        // is 0 when the metadata size is unknown.
        downloadJobDao.updateState(
            mediaId = mediaId,
            state = DownloadState.DOWNLOADING,
            localPath = entity.localPath,
            bytesWritten = 0L,
            totalBytes = metadata.sizeBytes ?: 0L,
            retryCount = entity.retryCount,
            timestamp = System.currentTimeMillis()
        )

        // The fallback takes the last path segment without its query, so "a/b/photo.png?x=1" gives
        // "photo.png". "a/b/" gives a blank name, which becomes the id's hashCode plus ".jpg".
        val fileName = metadata.fileName
            ?: metadata.mediaId.substringAfterLast('/').substringBefore('?').ifBlank { "${metadata.mediaId.hashCode()}.jpg" }

        // These holders are passed to saveDownloadResult and start at 0 and at the known size.
        val bytesDownloaded = AtomicLong(0L)
        val totalBytes = AtomicLong(metadata.sizeBytes ?: 0L)
        val progressDirty = AtomicBoolean(false)

        return try {
            // coroutineScope waits for any coroutines started inside before returning, and a
            // failure in one of them is rethrown here, where the catches below handle it.
            val saveResult = coroutineScope {
                saveDownloadResult(
                    metadata = metadata,
                    fileName = fileName,
                    mediaId = mediaId,
                    isDirty = progressDirty,
                    latestBytesRead = bytesDownloaded,
                    latestTotalBytes = totalBytes
                )
            }

            when (saveResult) {
                is LocalMediaStorage.SaveResult.Success -> {
                    // The stored byte count comes from the metadata size, not from the progress
                    // counter.
                    commitSuccessfulDownload(
                        mediaId = mediaId,
                        localPath = saveResult.uri.toString(),
                        downloadedBytes = metadata.sizeBytes ?: 0L,
                        retryCount = entity.retryCount
                    )
                    SyncDebugLog.log(applicationContext, "DOWNLOAD_WORKER_SUCCESS mediaId=${mediaId.takeLast(30)}")
                    Result.success()
                }
                is LocalMediaStorage.SaveResult.Failure -> {
                    handleFailure(mediaId, entity.retryCount)
                }
            }
        } catch (cancellation: CancellationException) {
            SyncDebugLog.log(applicationContext, "DOWNLOAD_WORKER_CANCELLED_MID_EXECUTION mediaId=${mediaId.takeLast(30)}")
            throw cancellation
        } catch (e: Exception) {
            SyncDebugLog.log(applicationContext, "DOWNLOAD_WORKER_EXCEPTION mediaId=${mediaId.takeLast(30)} type=${e::class.simpleName} message=${e.message}")
            handleFailure(mediaId, entity.retryCount)
        }
    }

    /**
     * runAttemptCount starts at 0. At 5 the job is retried; at 6 it reaches
     * MAX_EXECUTION_ATTEMPTS, so the row is marked FAILED and the stored count is bumped.
     */
    private suspend fun handleFailure(mediaId: String, retryCount: Int): Result {
        return if (runAttemptCount < MAX_EXECUTION_ATTEMPTS) {
            Result.retry()
        } else {
            downloadJobDao.updateState(
                mediaId = mediaId,
                state = DownloadState.FAILED,
                localPath = null,
                bytesWritten = 0L,
                totalBytes = 0L,
                retryCount = retryCount + 1,
                timestamp = System.currentTimeMillis()
            )
            Result.failure()
        }
    }

    private suspend fun commitSuccessfulDownload(
        mediaId: String,
        localPath: String,
        downloadedBytes: Long,
        retryCount: Int
    ) {
        // Persist DOWNLOADED even if the worker is being cancelled.
        withContext(NonCancellable) {
            downloadJobDao.updateState(
                mediaId = mediaId,
                state = DownloadState.DOWNLOADED,
                localPath = localPath,
                bytesWritten = downloadedBytes,
                totalBytes = downloadedBytes,
                retryCount = retryCount,
                timestamp = System.currentTimeMillis()
            )
        }

        // Best-effort remote update of the message's download timestamp.
        try {
            // The timeout throws a CancellationException subclass, which the catch below logs, so
            // a slow server cannot fail a download that has already been saved.
            withTimeout(10_000L) {
                // If the metadata has gone, the remote update is skipped quietly.
                val metadata = mediaMetadataDao.getByMediaId(mediaId) ?: return@withTimeout
                val messageId = metadata.messageId
                // Produces a UTC ISO-8601 timestamp with milliseconds and a literal Z. A new
                // formatter is made on each call.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val nowIso = sdf.format(Date())

                SupabaseClient.client
                    .from("messages")
                    .update(mapOf("media_downloaded_at" to nowIso)) {
                        // Limits the update to the message row whose id matches the media's
                        // messageId.
                        filter { eq("id", messageId) }
                    }
            }
        } catch (e: Exception) {
            SyncDebugLog.log(
                applicationContext,
                "DOWNLOAD_WORKER_MEDIA_DOWNLOADED_AT_FAILED mediaId=${mediaId.takeLast(30)} message=${e.message}"
            )
        }
    }
}
