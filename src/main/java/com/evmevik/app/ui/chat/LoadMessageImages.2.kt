package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository
import kotlinx.coroutines.delay

/** Polls the repository for a message's images, retrying up to five times with a delay after each empty result. */
suspend fun loadMessageImages(
    message: MessageEntity,
    imageUrls: MutableState<List<String>>
) {
    // Five attempts with a 1.5 s wait after each empty one give up after about 7.5 s, leaving
    // imageUrls unchanged.
    for (attempt in 0..4) {
        val localPaths = MessageRepository.getImagesForMessage(message.id)
        if (localPaths.isNotEmpty()) {
            imageUrls.value = localPaths
            return
        }
        delay(1500L)
    }
}
