/*
 * Passes each id, in list order, to deleteMessageForMe with the same context, job map and device
 * flag; an empty list does nothing.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Job

internal suspend fun deleteMessageIdsForMe(
    idsToDelete: List<String>,
    deleteFromDevice: Boolean,
    context: Context,
    activeSendJobs: SnapshotStateMap<String, Job>
) {
    idsToDelete.forEach { msgId ->
        deleteMessageForMe(context, activeSendJobs, msgId, deleteFromDevice)
    }
}
