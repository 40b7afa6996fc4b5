/*
 * Callback that cancels the upload of one message by passing its id and the map of active send
 * jobs to cancelSend.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evmevik.app.data.local.MessageEntity
import kotlinx.coroutines.Job

/** Cancel an active upload */
internal class CancelSendAction(val message: MessageEntity, val activeSendJobs: SnapshotStateMap<String, Job>, val context: Context) : () -> Unit {
    override fun invoke() {
        cancelSend(activeSendJobs, context, message.id)
    }
}
