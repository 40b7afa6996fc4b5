package com.evmevik.app

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.evmevik.app.data.local.HalaDatabase

import java.util.UUID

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
    val dao = HalaDatabase.getInstance(activity.applicationContext).chatDao()
    val existingChat = dao.getChatByDirectRecipient(otherUserId)
    
    // Existing direct chat id if stored; otherwise a fresh random id that is not saved here.
    val chatId = existingChat?.id ?: UUID.randomUUID().toString()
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
