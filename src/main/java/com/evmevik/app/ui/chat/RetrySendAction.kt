/*
 * Callback that retries a failed send by passing the message's id, the context and the
 * unresumable-upload state to retrySend.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity

/**
 * Retry a failed send for a single message.
 */
private class RetrySendAction(val message: MessageEntity, val context: Context, val unresumableUploadMessageIdState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        retrySend(context, unresumableUploadMessageIdState, message.id)
    }
}
