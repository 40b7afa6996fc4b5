/*
 * Sends a contact as a chat message, and only when a user is signed in. It packs the number into a
 * one-entry JSON array labelled Mobile. When the other user is known, it makes sure the chat
 * exists locally. It then hands the name and numbers to MediaRepository. Any exception becomes a
 * generic user-facing error plus a log entry.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.data.remote.db.MediaRepository
import io.github.jan.supabase.auth.auth
import kotlin.Pair
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sendContactToChat(
    context: Context,
    chatId: String,
    contactToSend: Pair<String, String>,
    otherUserId: MutableState<String?>,
    chatTitle: MutableState<String>,
    mediaSendError: MutableState<String?>
) {
    // With no signed-in user it returns quietly and sets no error.
    val senderId = SupabaseClient.client.auth.currentUserOrNull()?.id ?: return
    try {
        // contactToSend is (name, number); for example ("A", "123") gives
        // [{"label":"Mobile","number":"123"}].
        val phoneArray = JSONArray().apply {
            put(JSONObject().apply {
                put("label", "Mobile")
                put("number", contactToSend.second)
            })
        }
        // When otherUserId is null, this local step is skipped and the send still goes ahead.
        otherUserId.value?.let {
            ChatRepository.ensureChatExistsLocally(context, chatId, it, chatTitle.value)
        }
        MediaRepository.sendContactMessage(context, chatId, senderId, contactToSend.first, phoneArray.toString())
    } catch (e: Exception) {
        mediaSendError.value = "Something went wrong sending this. Please try again."
        Log.e("HalaSendError", "${e::class.simpleName}: ${e.message}", e)
    }
}
