package com.evmevik.app

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.remote.db.ChatRepository

suspend fun resolveShareChat(
    activity: MainActivity,
    otherUserId: String,
    contactName: String,
    activeChatId: MutableState<String?>,
    activeChatKnownTitle: MutableState<String>,
    activeChatOtherUserId: MutableState<String?>,
    activeShareText: MutableState<String?>,
    activeShareImageUris: MutableState<List<Uri>?>
) {
    // The stored direct chat with this user, or a new provisional one stored now.
    val chatId = ChatRepository.createProvisionalChatLocally(activity.applicationContext, otherUserId, contactName)
    activeChatId.value = chatId
    activeChatKnownTitle.value = contactName
    activeChatOtherUserId.value = otherUserId
    
    // Move the pending share into the active chat state
    activeShareText.value = activity.pendingShareText
    activeShareImageUris.value = activity.pendingShareImageUris
    
    // Clear the pending share
    activity.pendingShareText = null
    // Nulling both means a second call delivers no share rather than the same one again.
    activity.pendingShareImageUris = null
}
