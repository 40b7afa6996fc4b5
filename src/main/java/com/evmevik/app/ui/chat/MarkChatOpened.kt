/*
 * Marks a chat's messages as delivered when it is opened. It loads from the local database the
 * undelivered messages for the given user, logs how many there are and passes their ids to the
 * repository.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.util.SyncDebugLog

suspend fun markChatOpened(context: Context, chatId: String, myUserIdForMarking: String) {
    val undelivered = HalaDatabase.getInstance(context).messageDao().getUndeliveredMessagesForChat(chatId, myUserIdForMarking)
    val undeliveredIds = undelivered.map { it.id }
    SyncDebugLog.log(context, "CHAT_OPEN chatId=" + chatId + " REAL_UNREAD_STATE undeliveredToMark=" + undeliveredIds.size)
    // The string names the caller, so the same repository call can be told apart from the offline
    // fallback path.
    MessageRepository.markMessagesDelivered(context, undeliveredIds, "ChatScreen.chatOpenLoop")
}
