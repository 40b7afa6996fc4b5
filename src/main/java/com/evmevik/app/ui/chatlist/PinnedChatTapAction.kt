/*
 * Handles a tap on a pinned chat row: it opens the chat with its id and title, or, while selection
 * mode is on, adds or removes the chat's id in the shared selection.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.ChatEntity

internal class PinnedChatTapAction(
    private val selectedChatIds: SnapshotStateList<String>,
    private val chat: ChatEntity,
    private val onChatClick: (String, String) -> Unit,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode.value) {
            if (selectedChatIds.contains(chat.id)) selectedChatIds.remove(chat.id) else selectedChatIds.add(chat.id)
            // An empty selection turns selection mode off, so removing the only selected chat
            // returns the toolbar to the search field.
            if (selectedChatIds.isEmpty()) selectionMode.value = false
        } else {
            onChatClick(chat.id, chat.title)
        }
    }
}
