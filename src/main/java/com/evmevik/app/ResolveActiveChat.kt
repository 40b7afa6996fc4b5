package com.evmevik.app

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.remote.db.ChatRepository

suspend fun resolveActiveChat(
    activity: MainActivity,
    otherUserId: String,
    contactName: String,
    activeChatId: MutableState<String?>,
    activeChatKnownTitle: MutableState<String>,
    activeChatOtherUserId: MutableState<String?>,
    showNewChat: MutableState<Boolean>
) {
    // The stored direct chat with this user, or a new provisional one stored now.
    val chatId = ChatRepository.createProvisionalChatLocally(activity.applicationContext, otherUserId, contactName)
    activeChatId.value = chatId
    activeChatKnownTitle.value = contactName
    activeChatOtherUserId.value = otherUserId
    showNewChat.value = false
}
