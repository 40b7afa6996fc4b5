/*
 * Feeds ChatRepository.chatReconciledEvents into a ChatReconciledCollector that updates the shared
 * activeChatId state; run stays suspended for as long as that collection lasts.
 */
package com.evmevik.app

import androidx.compose.runtime.MutableState
import com.evmevik.app.data.remote.db.ChatRepository

class ChatReconciledObserver(
    private val activeChatId: MutableState<String?>
) {
    suspend fun run() {
        ChatRepository.chatReconciledEvents.collect(ChatReconciledCollector(activeChatId))
    }
}
