/*
 * Each exit path writes one QUEUE_TEST line to the sync debug log, so a run can be traced from the
 * log alone.
 */
package com.evmevik.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.util.DownloadQueueManager
import com.evmevik.app.util.SyncDebugLog

// Debug hook: enqueues the newest video of this chat into the download queue.
internal suspend fun logVideoQueueTest(
    context: Context,
    messages: MutableState<List<MessageEntity>>
) {
    // lastOrNull picks the video message nearest the end of the list.
    val target = messages.value
        .lastOrNull { it.messageType == "video" }

    if (target == null) {
        SyncDebugLog.log(context, "QUEUE_TEST no video message found in this chat")
        return
    }

    // Only the first URL returned for the message is queued, and any others are ignored.
    val url = MessageRepository.getVideosForMessage(target.id).firstOrNull()
    if (url == null) {
        SyncDebugLog.log(context, "QUEUE_TEST no video URL found for messageId=${target.id}")
    } else {
        // Only the URL's last 30 characters are logged, or the whole URL when it is shorter.
        SyncDebugLog.log(context, "QUEUE_TEST enqueueing mediaId=${url.takeLast(30)}")
        DownloadQueueManager.enqueue(url)
    }
}
