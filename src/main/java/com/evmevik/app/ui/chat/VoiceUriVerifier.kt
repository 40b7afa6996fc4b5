package com.evmevik.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.local.MessageEntity

internal suspend fun verifyVoiceUri(
    message: MessageEntity,
    context: Context,
    verifiedVoiceUri: MutableState<String?>,
) {
    // Once a URI has been adopted, later calls skip the file-existence check.
    if (verifiedVoiceUri.value != null) return
    // Without a locally saved URI there is nothing to verify, so the state stays null.
    val uri = message.localSavedUri ?: return
    // Only adopt the locally saved URI once the file is confirmed to exist.
    if (verifyLocalUriExistsForVoice(context, uri)) {
        verifiedVoiceUri.value = uri
    }
}
