/*
 * Merges a media metadata row and its optional download job into one UI state. It logs the inputs
 * and the result through MediaDebug and caches non-null states by media id. The observer label
 * only tags the log lines.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import com.evmevik.app.data.local.DownloadJobEntity
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.util.MediaDebug

internal class MediaUiStateCombiner(
    private val context: Context,
    private val mediaId: String,
    private val observer: String,
) {
    operator fun invoke(
        entity: MediaMetadataEntity?,
        job: DownloadJobEntity?,
    ): MessageRepository.MediaUiState? {
        MediaDebug.log(
            context,
            mediaId,
            "ROOM_EMITTED",
            "observer=$observer metadataPresent=${entity != null} messageId=${entity?.messageId} remoteUrl=${entity?.remoteUrl} jobState=${job?.state} localPath=${job?.localPath}"
        )
        // No metadata means no state, so a job without metadata is dropped.
        val state = if (entity == null) {
            null
        } else {
            MessageRepository.MediaUiState(
                media = entity,
                downloadJob = job,
                state = job?.state ?: DownloadState.NOT_DOWNLOADED,
                localPath = job?.localPath,
                progressFraction = if (job == null || job.totalBytes <= 0L) {
                    // A missing job or a non-positive total yields zero instead of dividing by
                    // zero.
                    0f
                } else {
                    // Example: 512 of 2048 bytes gives 0.25.
                    job.progressBytes.toFloat() / job.totalBytes.toFloat()
                }
            )
        }
        // A null state leaves any earlier cached entry for this id in place.
        if (state != null) {
            MessageRepository.mediaStateCache[mediaId] = state
        }
        MediaDebug.log(
            context,
            mediaId,
            "FLOW_EMITTED",
            "observer=$observer state=${state?.state}"
        )
        return state
    }
}
