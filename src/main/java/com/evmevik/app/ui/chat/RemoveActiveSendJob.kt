/*
 * Removes a message's entry from the shared send-job map and logs the id and how many jobs remain.
 * An id with no entry is still logged.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evmevik.app.util.SyncDebugLog
import kotlinx.coroutines.Job

internal fun removeActiveSendJob(
    activeSendJobs: SnapshotStateMap<String, Job>,
    messageId: String,
    context: Context
) {
    activeSendJobs.remove(messageId)
    SyncDebugLog.log(context, "ACTIVE_JOB_REMOVE id=${messageId} count=${activeSendJobs.size}")
}
