/*
 * Handles a long press on an unpinned chat row: it turns selection mode on and adds the chat's id
 * to the shared selection that the toolbar counts.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evmevik.app.data.local.ChatEntity

internal class OtherChatLongPressAction(
    private val selectedChatIds: SnapshotStateList<String>,
    private val chat: ChatEntity,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectionMode.value = true
        selectedChatIds.add(chat.id)
    }
}
