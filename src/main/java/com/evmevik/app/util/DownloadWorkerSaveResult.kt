/*
 * Saves a downloaded media item to local storage by picking the LocalMediaStorage routine for its
 * media type and passing that routine a stream object built from the worker, the metadata and the
 * shared progress state. A sibling coroutine checks the dirty flag every 500 ms and writes the
 * latest byte counts to the job's database record, so progress writes happen at most about twice a
 * second. The stream objects receive the same dirty flag and atomic counters. The finally block
 * writes any pending progress and then stops the poller, whether the save returns or throws.
 */
package com.evmevik.app.util

import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.data.local.MediaType
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Returns the chosen save call's result. Because coroutineScope waits for its child coroutines,
 * the endless progress loop must be cancelled in finally, or this function would never return.
 */
internal suspend fun DownloadWorker.saveDownloadResult(
    metadata: MediaMetadataEntity,
    fileName: String,
    mediaId: String,
    isDirty: AtomicBoolean,
    latestBytesRead: AtomicLong,
    latestTotalBytes: AtomicLong
): LocalMediaStorage.SaveResult = coroutineScope {
    // Periodically writes the latest progress to the database while the file is being saved
    val progressJob = launch {
        while (isActive) {
            delay(500)
            // compareAndSet clears the flag in one step, so ticks with no new progress skip the
            // DAO write, and only one of the poller and the final flush writes a given dirty
            // state.
            if (isDirty.compareAndSet(true, false)) {
                downloadJobDao.updateProgress(
                    mediaId,
                    latestBytesRead.get(),
                    latestTotalBytes.get(),
                    System.currentTimeMillis()
                )
            }
        }
    }
    try {
        // Any media type other than VIDEO, DOCUMENT, AUDIO or VOICE falls through to the image
        // branch.
        when (metadata.mediaType) {
            MediaType.VIDEO -> LocalMediaStorage.saveVideo(
                applicationContext,
                fileName,
                DownloadVideoToStream(this@saveDownloadResult, metadata, latestBytesRead, latestTotalBytes, isDirty)
            )
            MediaType.DOCUMENT -> LocalMediaStorage.saveDocument(
                applicationContext,
                fileName,
                metadata.mimeType,
                DownloadDocumentToStream(this@saveDownloadResult, metadata, latestBytesRead, latestTotalBytes, isDirty)
            )
            MediaType.AUDIO -> LocalMediaStorage.saveAudio(
                applicationContext,
                fileName,
                metadata.mimeType,
                DownloadAudioToStream(this@saveDownloadResult, metadata, latestBytesRead, latestTotalBytes, isDirty)
            )
            // Voice notes are keyed by the message id rather than fileName, and no MIME type is
            // passed.
            MediaType.VOICE -> LocalMediaStorage.saveVoiceNote(
                applicationContext,
                metadata.messageId,
                DownloadVoiceNoteToStream(this@saveDownloadResult, metadata, latestBytesRead, latestTotalBytes, isDirty)
            )
            else -> {
                LocalMediaStorage.saveImage(
                    applicationContext,
                    fileName,
                    DownloadImageToStream(this@saveDownloadResult, metadata, latestBytesRead, latestTotalBytes, isDirty)
                )
            }
        }
    } finally {
        // Final flush, so progress made after the last 500 ms tick is still recorded when the save
        // ends or fails.
        if (isDirty.compareAndSet(true, false)) {
            downloadJobDao.updateProgress(
                mediaId,
                latestBytesRead.get(),
                latestTotalBytes.get(),
                System.currentTimeMillis()
            )
        }
        // Cancelled only after the flush; the poller's own compareAndSet keeps it from repeating a
        // write the flush already made.
        progressJob.cancelAndJoin()
    }
}
