package com.evmevik.app.ui.chatlist

import androidx.compose.runtime.MutableState
import com.evmevik.app.data.local.ChatEntity

/**
 * SelectChatAction - marks the given chat as the selected one.
 */
internal class SelectChatAction(
    private val chat: ChatEntity,
    private val selectedChatId: MutableState<String?>
) : () -> Unit {
    /**
     * Overwrites any earlier selection, so only one chat id is held.
     */
    override fun invoke() { selectedChatId.value = chat.id }
}
