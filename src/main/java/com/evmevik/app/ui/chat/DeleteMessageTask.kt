/*
 * Delegates to deleteMessageForMe, passing the id as the local message id along with the context
 * and the active send jobs map.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Job

internal suspend fun deleteMessageTask(
    idToDelete: String,
    context: Context,
    activeSendJobs: SnapshotStateMap<String, Job>
) {
    deleteMessageForMe(
        context = context,
        activeSendJobs = activeSendJobs,
        localMessageId = idToDelete
    )
}
