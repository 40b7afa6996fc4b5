/*
 * Asks MessageRepository to delete each selected message for everyone, one message after another.
 * A result string starting with PARTIAL or FAILED is shown through mediaSendError. Any other
 * result cancels that message's send job, drops it from the shared map and marks its retry
 * resolved.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.util.SendRetryRegistry
import kotlinx.coroutines.Job

internal suspend fun deleteSelectedForEveryone(
    selectedEntities: List<MessageEntity>,
    context: Context,
    activeSendJobs: SnapshotStateMap<String, Job>,
    mediaSendError: MutableState<String?>
) {
    selectedEntities.forEach { msg ->
        val result = MessageRepository.deleteForEveryone(context, msg)
        if (result.startsWith("PARTIAL") || result.startsWith("FAILED")) {
            // A later failure overwrites an earlier one, so only the last failing message's result
            // stays visible.
            mediaSendError.value = result
        } else {
            // Delete success — cancel any active send job and resolve retry
            activeSendJobs[msg.id]?.cancel()
            // Removing the entry after cancelling keeps the map from holding a job that is already
            // cancelled.
            activeSendJobs.remove(msg.id)
            SendRetryRegistry.markResolved(msg.id)
        }
    }
}
