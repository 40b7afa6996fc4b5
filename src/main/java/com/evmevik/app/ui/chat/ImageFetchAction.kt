package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Creates the retry callback for image grid loading. */
internal fun createImageFetchAction(
    coroutineScope: CoroutineScope,
    imageFetchExhausted: MutableState<Boolean>,
    message: MessageEntity,
    imageUrls: MutableState<List<String>>
): () -> Unit = {
    imageFetchExhausted.value = false
    coroutineScope.launch {
        // The exhausted flag is cleared first and set again when every attempt comes back empty,
        // so Retry is offered again.
        loadMessageImages(message, imageUrls)
        if (imageUrls.value.isEmpty()) imageFetchExhausted.value = true
    }
}
