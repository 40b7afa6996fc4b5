package com.evmevik.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Moves the open chat to its new id when that chat gets reconciled
class ChatReconciledCollector(
    private val activeChatId: MutableState<String?>
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (oldChatId, newChatId) = value
        // Only the chat currently open is switched; reconciliations of other chats leave the
        // selection alone.
        if (MainActivity.readActiveChatId(activeChatId) == oldChatId) {
            MainActivity.writeActiveChatId(activeChatId, newChatId)
        }
    }
}
