/*
 * Forwards each given message into the direct chat with one other user: it resolves a chat title,
 * gets a chat id from createProvisionalChatLocally, then starts one launchTrackedSend per message
 * that calls forwardMessage and reports failures through the shared mediaSendError state.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evmevik.app.data.local.MessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.util.UUID

internal suspend fun forwardToExistingChat(
    context: android.content.Context,
    otherUserId: String,
    msgsToForward: List<MessageEntity>,
    myUserId: String?,
    mediaSendError: MutableState<String?>,
    activeSendJobs: SnapshotStateMap<String, Job>
) {
    val freshContact = com.evmevik.app.data.local.HalaDatabase.getInstance(context)
        .chatDao().getChatByDirectRecipient(otherUserId)
    
    // The stored direct chat supplies the phone; when no chat exists or its phone is null, the
    // phone is looked up by user id instead.
    val phone = freshContact?.directRecipientPhone ?: com.evmevik.app.data.remote.db.ContactRepository.getPhoneForUserId(otherUserId)
    // Prefer the contact name, then the phone number, then a generic title
    val actualName = phone?.let { com.evmevik.app.data.remote.db.ContactRepository.getNameForPhone(context, it) } ?: 
                     phone ?: "Chat"
    val provisionalIdDeferred = com.evmevik.app.data.remote.db.ChatRepository.createProvisionalChatLocally(context, otherUserId, actualName)
    msgsToForward.forEach { msg ->
        val sendId = UUID.randomUUID().toString()
        // Each message gets a fresh random id, given to both launchTrackedSend and forwardMessage,
        // so two messages never share one.
        launchTrackedSend(activeSendJobs, context, sendId) {
            val result = com.evmevik.app.data.remote.db.MessageRepository.forwardMessage(
                context,
                provisionalIdDeferred,
                myUserId,
                msg,
                sendId
            )
            // Any result other than the exact string SUCCESS counts as a failure; the text is set
            // on the main dispatcher, and a later failure overwrites an earlier one.
            if (result != "SUCCESS") {
                withContext(Dispatchers.Main) { mediaSendError.value = "Forward failed: $result" }
            }
        }
    }
}
