/*
 * Returns at once if a URI is already verified. Otherwise it adopts the message's saved local URI
 * when present, adds the id to verifiedLocalMessageCache, and marks the check done either way.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity

fun verifyLocalAudioUri(
    message: MessageEntity,
    verifiedAudioUriState: MutableState<String?>,
    audioVerifyCheckedState: MutableState<Boolean>
) {
    if (verifiedAudioUriState.value != null) return
    val localUri = message.localSavedUri
    if (localUri != null) {
        verifiedAudioUriState.value = localUri
        verifiedLocalMessageCache.add(message.id)
    }
    audioVerifyCheckedState.value = true
}
