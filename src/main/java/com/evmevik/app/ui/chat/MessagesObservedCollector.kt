/*
 * Takes each message list from a flow and logs the current chat id and the list size. It also logs
 * the first message's id, pending flag, status and creation time. It then publishes the list to
 * the shared messages state.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.util.SyncDebugLog
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesObservedCollector(
    private val context: Context,
    private val effectiveMessagesChatId: MutableState<String>,
    private val messages: MutableState<List<MessageEntity>>
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        // firstOrNull keeps an empty list from throwing; the log then shows null for every
        // first-message field.
        val first = value.firstOrNull()
        val effectiveChatId = effectiveMessagesChatId.value
        SyncDebugLog.log(
            context,
            "CHAT_MESSAGES_OBSERVED chatId=$effectiveChatId count=${value.size} " +
                "firstId=${first?.id} firstPending=${first?.isPending} " +
                "firstStatus=${first?.status} firstCreatedAt=${first?.createdAt}"
        )
        // Assigned after logging, so the log line comes before the state change.
        messages.value = value
    }
}
