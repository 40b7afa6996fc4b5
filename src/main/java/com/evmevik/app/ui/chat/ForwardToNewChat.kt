/*
 * Forwards messages to a chat chosen from a user selection: it resolves a title and chat id for
 * the selected user the same way as for an existing chat, navigates to that chat, and then starts
 * one tracked forwardMessage send per message, with failures written to mediaSendError.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evmevik.app.data.local.MessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.util.UUID

internal suspend fun forwardToNewChat(
    selectedUserIds: List<String>,
    context: android.content.Context,
    onNavigateToChat: (String) -> Unit,
    msgsToForward: List<MessageEntity>,
    myUserId: String?,
    mediaSendError: MutableState<String?>,
    activeSendJobs: SnapshotStateMap<String, Job>
) {
    // Only the first selected user id is used and the rest are ignored; an empty list makes
    // first() throw NoSuchElementException before any chat is created.
    val otherUserId = selectedUserIds.first()
    val freshContact = com.evmevik.app.data.local.HalaDatabase.getInstance(context)
        .chatDao().getChatByDirectRecipient(otherUserId)
    
    val phone = freshContact?.directRecipientPhone ?: com.evmevik.app.data.remote.db.ContactRepository.getPhoneForUserId(otherUserId)
    // Prefer the contact name, then the phone number, then a generic title
    val actualName = phone?.let { com.evmevik.app.data.remote.db.ContactRepository.getNameForPhone(context, it) } ?: 
                     phone ?: "Chat"
    val provisionalIdDeferred = com.evmevik.app.data.remote.db.ChatRepository.createProvisionalChatLocally(context, otherUserId, actualName)
    
    // Navigation is called with the chat id before any send is started, so no forwardMessage call
    // can begin before it.
    onNavigateToChat(provisionalIdDeferred)
    msgsToForward.forEach { msg ->
        val sendId = UUID.randomUUID().toString()
        launchTrackedSend(activeSendJobs, context, sendId) {
            val result = com.evmevik.app.data.remote.db.MessageRepository.forwardMessage(
                context,
                provisionalIdDeferred,
                myUserId,
                msg,
                sendId
            )
            // A non-SUCCESS result is shown as an error text set on the main dispatcher; with
            // several failures, the last one written remains.
            if (result != "SUCCESS") {
                withContext(Dispatchers.Main) { mediaSendError.value = "Forward failed: $result" }
            }
        }
    }
}
