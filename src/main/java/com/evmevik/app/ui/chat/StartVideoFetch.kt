/*
 * Polls MessageRepository for a message's video URLs in a coroutine. The first non-empty result is
 * published to videoUrls; if every attempt comes back empty, videoFetchExhausted is set.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class StartVideoFetch(
    private val coroutineScope: CoroutineScope,
    private val videoFetchExhausted: MutableState<Boolean>,
    private val message: MessageEntity,
    private val videoUrls: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before polling, so the exhausted state is off while this round runs.
        videoFetchExhausted.value = false
        coroutineScope.launch {
            // Up to five attempts, 1.5 s apart, until the message has videos.
            for (attempt in 0..4) {
                val fetched = MessageRepository.getVideosForMessage(message.id)
                if (fetched.isNotEmpty()) {
                    videoUrls.value = fetched
                    // Leaving the whole coroutine skips the exhausted flag below.
                    return@launch
                }
                // This also runs after the fifth empty result, so giving up takes 7.5 s plus fetch
                // time.
                delay(1500)
            }
            // Still nothing: Retry is offered again.
            videoFetchExhausted.value = true
        }
    }
}
