/*
 * Folds a provisional chat into its canonical ID in Room. It moves the chat's messages, makes sure
 * a canonical chat row exists, refreshes that row's sidebar preview from the newest message, and
 * then deletes the provisional row. A missing provisional row is treated as already reconciled, so
 * a repeated call returns early.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.util.SyncDebugLog

internal suspend fun reconcileProvisionalChat(
    db: HalaDatabase,
    provisionalId: String,
    canonicalId: String,
    context: Context
) {
    val chatDao = db.chatDao()
    val messageDao = db.messageDao()
    val oldChat = chatDao.getChatById(provisionalId) ?: run {
        SyncDebugLog.log(context, "CHAT_RECONCILE_ALREADY_DONE provisionalId=$provisionalId")
        return
    }
    val canonicalExists = chatDao.getChatById(canonicalId)
    if (canonicalExists != null) {
        // Canonical chat already in Room — just reassign and delete provisional
        messageDao.reassignChatId(provisionalId, canonicalId)
    } else {
        // Canonical row not in Room yet — copy with new ID then reassign and delete
        chatDao.upsertChat(oldChat.copy(id = canonicalId, isProvisional = false))
        messageDao.reassignChatId(provisionalId, canonicalId)
    }

    // Update sidebar preview with the actual last message so chat list shows correct content
    val latestMsg = messageDao.getLatestMessageForChat(canonicalId)
    // If the canonical chat has no messages after reassignment, its preview fields are left
    // unchanged.
    if (latestMsg != null) {
        val sidebarChat = chatDao.getChatById(canonicalId)
        if (sidebarChat != null) {
            // Deleted status is checked before message type, and media types before text. For
            // example, a deleted image shows the deleted notice, and a text message that is only
            // spaces falls through to "New message".
            val preview = when {
                latestMsg.isDeleted -> "This message was deleted"
                latestMsg.messageType == "image" -> "Photo"
                latestMsg.messageType == "video" -> "Video"
                latestMsg.messageType == "voice" -> "Voice message"
                latestMsg.messageType == "audio" -> "Audio"
                latestMsg.messageType == "document" -> "Document"
                latestMsg.messageType == "contact" -> "Contact"
                !latestMsg.text.isNullOrBlank() -> latestMsg.text
                else -> "New message"
            }
            chatDao.upsertChat(sidebarChat.copy(lastMessagePreview = preview, lastMessageTime = latestMsg.createdAt, lastMessageSenderId = latestMsg.senderId))
            SyncDebugLog.log(context, "CHAT_RECONCILE_METADATA_SET canonicalId=$canonicalId preview=$preview time=${latestMsg.createdAt}")
        }
    }

    // The provisional row is deleted last, only after its messages have been moved to the
    // canonical ID.
    chatDao.deleteChatById(provisionalId)
    SyncDebugLog.log(context, "CHAT_RECONCILE_SUCCESS provisionalId=$provisionalId canonicalId=$canonicalId")
}
