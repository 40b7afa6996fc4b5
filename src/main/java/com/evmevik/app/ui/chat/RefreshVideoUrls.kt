/*
 * Re-reads a received message's video URLs from the repository when a refresh signal is present,
 * leaving own messages unchanged.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository

internal suspend fun refreshVideoUrls(
    videoRefresh: Long?,
    isMine: Boolean,
    message: MessageEntity,
    videoUrls: MutableState<List<String>>
) {
    if (videoRefresh == null) return
    // Own messages are not re-fetched from the repository.
    if (isMine) return
    val newUrls = MessageRepository.getVideosForMessage(message.id)
    // Assigns only on a change, so an equal list leaves the state untouched.
    if (newUrls != videoUrls.value) videoUrls.value = newUrls
}
