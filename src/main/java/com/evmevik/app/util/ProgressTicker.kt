/*
 * Loops while the given scope is active, waking every 500 ms to save the shared byte counts once a
 * writer has flagged them dirty.
 */
package com.evmevik.app.util

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Checks every 500 ms and writes the progress to the database when it has changed. */
internal class ProgressTicker(
    private val isDirty: AtomicBoolean,
    private val worker: DownloadWorker,
    private val mediaId: String,
    private val latestBytesRead: AtomicLong,
    private val latestTotalBytes: AtomicLong
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(500)
            // Clearing the flag atomically before reading the counts means an update arriving
            // during this save sets it again and is written on the next tick.
            if (isDirty.compareAndSet(true, false)) {
                worker.downloadJobDao.updateProgress(
                    mediaId, latestBytesRead.get(), latestTotalBytes.get(), System.currentTimeMillis()
                )
            }
        }
    }
}
