/*
 * Keeps one WorkManager job per media id in step with that id's download row in the local
 * database. Callers must call init first, because the lazily built DAO and every WorkManager call
 * read the stored application context. enqueue and enqueueIfNeeded schedule work only for rows
 * that already exist and are not in progress or finished. retry replaces any pending work, and
 * cancel stops the work and then resets the row on a background scope. observe exposes the row as
 * a Flow.
 */
package com.evmevik.app.util

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.evmevik.app.data.local.DownloadJobEntity
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.HalaDatabase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

/**
 * Manages download enqueueing and durable state.
 */
object DownloadQueueManager {
    private lateinit var appContext: Context
    private var initialized = false

    /**
     * Lazy, so the database opens on first use; using it before init throws, because appContext is
     * still unset.
     */
    private val downloadJobDao by lazy { HalaDatabase.getInstance(appContext).downloadJobDao() }
    /**
     * SupervisorJob keeps one failed cleanup from cancelling the scope, so later cancel calls can
     * still launch.
     */
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        // Repeat calls keep the first context.
        if (initialized) return
        appContext = context.applicationContext
        initialized = true
    }

    /**
     * The unique work name is the media id. The request runs only with a network connection, and
     * failed runs back off exponentially from 10 seconds, so roughly 10 s, then 20 s, then 40 s.
     */
    private fun buildRequest(mediaId: String) = OneTimeWorkRequestBuilder<DownloadWorker>()
        .setInputData(workDataOf("mediaId" to mediaId))
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
        .build()

    /** Enqueue a download after content metadata is available. Writes QUEUED. */
    suspend fun enqueue(mediaId: String) {
        val entity = downloadJobDao.getByMediaId(mediaId) ?: run {
            SyncDebugLog.log(appContext, "DOWNLOAD_ENQUEUE_NO_METADATA mediaId=${mediaId.takeLast(30)}")
            return
        }
        // A QUEUED row still gets past this check, so enqueue rewrites it; KEEP below then leaves
        // any pending work with the same name in place.
        if (entity.state == DownloadState.DOWNLOADING || entity.state == DownloadState.DOWNLOADED) return

        // Downloaded bytes reset to 0, while the path, total size and retry count are kept.
        downloadJobDao.updateState(mediaId, DownloadState.QUEUED, entity.localPath,
            0L, entity.totalBytes, entity.retryCount, System.currentTimeMillis())
        SyncDebugLog.log(appContext, "DOWNLOAD_ENQUEUE mediaId=${mediaId.takeLast(30)}")
        val workManager = WorkManager.getInstance(appContext)
        workManager.enqueueUniqueWork(mediaId, ExistingWorkPolicy.KEEP, buildRequest(mediaId))
    }

    /** Re-queue a download, replacing any existing work. Writes QUEUED. */
    suspend fun retry(mediaId: String) {
        val entity = downloadJobDao.getByMediaId(mediaId) ?: return
        downloadJobDao.updateState(mediaId, DownloadState.QUEUED, entity.localPath,
            0L, entity.totalBytes, entity.retryCount, System.currentTimeMillis())
        SyncDebugLog.log(appContext, "DOWNLOAD_RETRY mediaId=${mediaId.takeLast(30)}")
        val workManager = WorkManager.getInstance(appContext)
        // REPLACE cancels any existing work under this id, even a running one, and starts a fresh
        // request.
        workManager.enqueueUniqueWork(mediaId, ExistingWorkPolicy.REPLACE, buildRequest(mediaId))
    }

    /**
     * Enqueue a download if not already in-flight (QUEUED/DOWNLOADING/DOWNLOADED).
     */
    suspend fun enqueueIfNeeded(mediaId: String) {
        val entity = downloadJobDao.getByMediaId(mediaId) ?: return
        if (entity.state == DownloadState.QUEUED || entity.state == DownloadState.DOWNLOADING
            || entity.state == DownloadState.DOWNLOADED) return
        enqueue(mediaId)
    }

    /** Cancel a download. Writes NOT_DOWNLOADED unless already downloaded. */
    fun cancel(mediaId: String) {
        val workManager = WorkManager.getInstance(appContext)
        workManager.cancelUniqueWork(mediaId)
        // The row update runs asynchronously, so a caller reading the row right after cancel may
        // still see the old state.
        cleanupScope.launch {
            val entity = downloadJobDao.getByMediaId(mediaId)
            if (entity != null && entity.state != DownloadState.DOWNLOADED) {
                downloadJobDao.updateState(mediaId, DownloadState.NOT_DOWNLOADED, null,
                    0L, entity.totalBytes, entity.retryCount, System.currentTimeMillis())
            }
        }
    }

    fun observe(mediaId: String): Flow<DownloadJobEntity?> = downloadJobDao.observe(mediaId)
}
