/*
 * Sends a text message, optionally as a reply, after first making sure the chat exists in local
 * storage.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.data.remote.db.MediaRepository

suspend fun sendReplyText(
    context: Context,
    chatId: String,
    currentUserId: String,
    textToSend: String,
    replyMsg: MessageEntity?,
    replyPreview: String,
    newTextId: String,
    otherUserIdState: MutableState<String?>,
    chatTitleState: MutableState<String>
) {
    // Make sure the chat is stored locally before the message is sent.
    val otherUserId = otherUserIdState.value
    // With no known other user, the local chat check is skipped and the message is still sent.
    if (otherUserId != null) {
        ChatRepository.ensureChatExistsLocally(context, chatId, otherUserId, chatTitleState.value)
    }

    // For a message that is not a reply, replyMsg is null, so the reply id, sender and type go
    // through as null.
    MediaRepository.sendTextMessage(
        context, chatId, currentUserId, textToSend,
        replyMsg?.id, replyPreview, replyMsg?.senderId, replyMsg?.messageType,
        newTextId
    )
}
