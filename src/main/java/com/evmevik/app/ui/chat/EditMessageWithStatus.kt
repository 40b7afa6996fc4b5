/*
 * Edits a message through MessageRepository and reports a failure through the shared error state.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.remote.db.MessageRepository

suspend fun editMessageWithStatus(
    context: Context,
    editMsg: MessageEntity,
    textToSend: String,
    mediaSendError: MutableState<String?>
) {
    val editResult = MessageRepository.editMessage(context, editMsg, textToSend)
    // Any result other than "SUCCESS" is stored as the error text, and success leaves the state
    // untouched.
    if (editResult != "SUCCESS") {
        mediaSendError.value = editResult
    }
}
