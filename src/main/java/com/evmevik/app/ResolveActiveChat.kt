package com.evmevik.app

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.local.HalaDatabase

import java.util.UUID

suspend fun resolveActiveChat(
    activity: MainActivity,
    otherUserId: String,
    contactName: String,
    activeChatId: MutableState<String?>,
    activeChatKnownTitle: MutableState<String>,
    activeChatOtherUserId: MutableState<String?>,
    showNewChat: MutableState<Boolean>
) {
    val dao = HalaDatabase.getInstance(activity.applicationContext).chatDao()
    val existingChat = dao.getChatByDirectRecipient(otherUserId)
    
    // Reuses the stored direct chat with this user if there is one; otherwise a new random id, not
    // saved here, so each call yields a different one.
    val chatId = existingChat?.id ?: UUID.randomUUID().toString()
    activeChatId.value = chatId
    activeChatKnownTitle.value = contactName
    activeChatOtherUserId.value = otherUserId
    showNewChat.value = false
}
