/*
 * Renders one row of a lazy list of forward targets. It reads the user at index and derives the
 * limited and selected flags from the shared state. It then hands those flags and a ForwardToggle
 * click handler to ForwardTargetRow. Reading limitedUserIds.value and selectedIds during
 * composition makes the row recompose when either changes.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.remote.db.ChatRepository

internal class ForwardTargetItem(
    private val items: List<ChatRepository.ForwardableUser>,
    private val selectedIds: SnapshotStateList<String>,
    private val limitedUserIds: MutableState<Set<String>>,
    private val blockedTapMessage: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val user = items[index]
        val isLimited = user.userId in limitedUserIds.value
        val isSelected = user.userId in selectedIds
        // Keyed on user, so one handler per target survives recompositions and is rebuilt if the
        // row's user changes.
        val onClick = remember(user) {
            ForwardToggle(user, selectedIds, limitedUserIds, blockedTapMessage)
        }
        ForwardTargetRow(user, isLimited, isSelected, onClick)
    }
}
