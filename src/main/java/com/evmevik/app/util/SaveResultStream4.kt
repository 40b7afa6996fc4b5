package com.evmevik.app.util

import com.evmevik.app.data.local.MediaMetadataEntity
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** 将媒体下载到给定的流中，并记录最新的下载进度；下载结果非空时返回 true。 */
internal class SaveResultStream4(
    private val worker: DownloadWorker,
    private val metadata: MediaMetadataEntity,
    private val latestBytesRead: AtomicLong,
    private val latestTotalBytes: AtomicLong,
    private val isDirty: AtomicBoolean
) : suspend (OutputStream) -> Boolean {
    override suspend fun invoke(stream: OutputStream): Boolean =
        NetworkDownloader.downloadToStream(worker.applicationContext, metadata.remoteUrl, stream) { bytesRead, total_bytes ->
            latestBytesRead.set(bytesRead)
            latestTotalBytes.set(total_bytes)
            // Set only after both values are stored, so a ticker that clears this flag never reads
            // progress older than the update that raised it.
            isDirty.set(true)
        } != null
}
