/*
 * Forwards a message to another chat through MessageRepository and, on failure, shows an error
 * with a prefix in the shared UI state.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun forwardMessageWithStatus(
    context: Context,
    targetChatId: String,
    myUserId: String,
    msg: MessageEntity,
    forwardId: String,
    mediaSendError: MutableState<String>
) {
    val result = MessageRepository.forwardMessage(context, targetChatId, myUserId, msg, forwardId)
    if (result != "SUCCESS") {
        // Switches to the main dispatcher for the state write, whatever dispatcher the caller
        // used.
        withContext(Dispatchers.Main) {
            mediaSendError.value = "Forward failed: $result"
        }
    }
}
