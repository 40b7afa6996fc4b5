/*
 * Wraps the download of one voice-note media row as a suspend function from an output stream to a
 * success flag, so it can be passed wherever that function type is expected. Each progress
 * callback writes into three atomics the caller created and keeps, so the caller can read progress
 * outside this call.
 */
package com.evmevik.app.util

import com.evmevik.app.data.local.MediaMetadataEntity
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Downloads the media into the given stream, recording the latest progress; true when the download gave a result. */
internal class DownloadVoiceNoteToStream(
    private val worker: DownloadWorker,
    private val metadata: MediaMetadataEntity,
    private val latestBytesRead: AtomicLong,
    private val latestTotalBytes: AtomicLong,
    private val isDirty: AtomicBoolean
) : suspend (OutputStream) -> Boolean {
    /**
     * Only whether the downloader's result was non-null reaches the caller; the result value
     * itself is dropped.
     */
    override suspend fun invoke(stream: OutputStream): Boolean =
        NetworkDownloader.downloadToStream(worker.applicationContext, metadata.remoteUrl, stream) { bytesRead, totalBytes ->
            latestBytesRead.set(bytesRead)
            latestTotalBytes.set(totalBytes)
            // Set only after both values are stored, so a ticker that clears this flag never reads
            // progress older than the update that raised it.
            isDirty.set(true)
        } != null
}
