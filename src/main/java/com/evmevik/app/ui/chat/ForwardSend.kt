/*
 * Runs the send step of a forward. It resolves the signed-in user and asks checkWhoIsLimited which
 * selected recipients cannot receive forwards. It then either passes the remaining selection to
 * onSend or reports the refused names through blockedTapMessage. Refused users are added to
 * limitedUserIds and dropped from selectedIds, so list rows and ForwardToggle refuse them from
 * then on. isSending is reset in finally on every path, including early returns and thrown
 * exceptions.
 */
package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.ChatRepository
import io.github.jan.supabase.auth.auth

internal suspend fun sendForward(
    contacts: List<ChatRepository.ForwardableUser>,
    selectedIds: SnapshotStateList<String>,
    onSend: (List<String>) -> Unit,
    blockedTapMessage: MutableState<String>,
    recentChats: MutableState<List<ChatRepository.ForwardableUser>>,
    limitedUserIds: MutableState<Set<String>>,
    isSending: MutableState<Boolean>,
) {
    try {
        val senderId = SupabaseClient.client.auth.currentUserOrNull()?.id
        if (senderId == null) {
            blockedTapMessage.value = "Couldn't verify your account - please try again"
        } else {
            // Ask which of the selected recipients may not receive forwards
            val limited = try {
                checkWhoIsLimited(
                    senderId,
                    (recentChats.value + contacts).filter { it.userId in selectedIds },
                ).toList()
            } catch (e: Exception) {
                blockedTapMessage.value = "Couldn't verify recipients. Please try again."
                // The finally block still runs after this return, so isSending is cleared and the
                // selection stays unchanged.
                return
            }
            if (limited.isNotEmpty()) {
                // The set is merged rather than replaced, so users refused on earlier attempts
                // stay blocked.
                limitedUserIds.value = limitedUserIds.value + limited
                selectedIds.removeAll(limited)
                val candidates = recentChats.value + contacts
                val names = candidates.filter { it.userId in limited }.joinToString(", ") { it.name }
                val message =
                    if (limited.size == 1) "You can't forward to $names" else "You can't forward to: $names"
                blockedTapMessage.value = message
            } else {
                // Nothing is sent when any recipient was refused; the user must tap send again
                // with the trimmed selection.
                onSend(selectedIds.toList())
            }
        }
    } finally {
        isSending.value = false
    }
}
