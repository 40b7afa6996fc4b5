/*
 * Debounces video media-insert events per message. Each video event cancels any pending refresh
 * job for that message and starts a new one. After 300 ms the new job bumps the message's version
 * in a snapshot map that Compose observes. The mutable job map is shared state keyed by message
 * id.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evmevik.app.data.local.MediaType
import com.evmevik.app.util.MediaInsertEvent
import com.evmevik.app.util.SyncDebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class VideoInsertCollector(private val context: Context, private val scope: CoroutineScope, private val videoRefreshVersion: SnapshotStateMap<String, Long>, private val pendingVideoRefreshJobs: MutableMap<String, Job>) : FlowCollector<MediaInsertEvent> {
    override suspend fun emit(value: MediaInsertEvent) {
        if (value.mediaType != MediaType.VIDEO) {
            return
        }
        val messageId = value.messageId
        SyncDebugLog.log(context, "VIDEO_INSERT_EVENT_RECEIVED messageId=" + messageId + " mediaId=" + value.mediaId + " elapsedMs=" + System.currentTimeMillis())
        // Only the latest insert event per message triggers a refresh.
        val existing = pendingVideoRefreshJobs[messageId]
        if (existing != null) {
            existing.cancel()
        }
        // With two events 100 ms apart, the first job is cancelled during its delay, so the
        // version goes from absent to 1 only once.
        val refreshJob = scope.launch {
            delay(300L)
            val version = videoRefreshVersion[messageId]
            videoRefreshVersion[messageId] = (version ?: 0L) + 1L
        }
        // The two-argument remove drops the entry only if it still maps to this job. A cancelled
        // older job finishing late therefore cannot evict its replacement.
        refreshJob.invokeOnCompletion {
            pendingVideoRefreshJobs.remove(messageId, refreshJob)
        }
        // Registered after the completion handler, so the map always points at the newest job for
        // this message.
        pendingVideoRefreshJobs[messageId] = refreshJob
    }
}
