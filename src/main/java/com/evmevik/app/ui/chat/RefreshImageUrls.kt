/*
 * Reloads a message's image URLs from MessageRepository, but only when a refresh version is given.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository

internal suspend fun refreshImageUrls(
    refreshVersion: Long?,
    message: MessageEntity,
    imageUrls: MutableState<List<String>>,
) {
    if (refreshVersion == null) return
    val newUrls = MessageRepository.getImagesForMessage(message.id)
    // An equal list leaves the state untouched.
    if (newUrls != imageUrls.value) imageUrls.value = newUrls
}
