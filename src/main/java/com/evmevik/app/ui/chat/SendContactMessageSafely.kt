/*
 * Sends a contact card into a chat, first registering the chat locally when the other user's id is
 * known, then handing the name and phone-number JSON to the media repository; any exception
 * becomes a user-facing error string in the given state.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.data.remote.db.MediaRepository

internal suspend fun sendContactMessageSafely(
    context: Context,
    chatId: String,
    currentUserId: String,
    name: String,
    phonesJson: String,
    otherUserIdDelegate: MutableState<String?>,
    chatTitleDelegate: MutableState<String>,
    mediaSendErrorDelegate: MutableState<String?>
) {
    try {
        val otherUserIdSafe = otherUserIdDelegate.value
        // With a null partner id the local chat step is skipped, but the send still runs.
        if (otherUserIdSafe != null) {
            ChatRepository.ensureChatExistsLocally(
                context = context,
                chatId = chatId,
                otherUserId = otherUserIdSafe,
                partnerName = chatTitleDelegate.value
            )
        }

        MediaRepository.sendContactMessage(
            context = context,
            chatId = chatId,
            senderId = currentUserId,
            displayName = name,
            phoneNumbersJson = phonesJson
        )
    } catch (_: Exception) {
        mediaSendErrorDelegate.value = "Something went wrong sending this. Please try again."
    }
}
