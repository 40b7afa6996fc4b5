/*
 * Renders one forward-picker row for a list index. It reads the shared selection list and the
 * limited-user set to decide how the row looks. Taps go to a ForwardToggle that holds the same
 * shared state.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmevik.app.data.remote.db.ChatRepository

/**
 * Item content for the forward-picker row inside items().
 */
internal class ForwardPickerItemContent(
    private val items: List<ChatRepository.ForwardableUser>,
    private val selectedIds: SnapshotStateList<String>,
    private val limitedUserIds: MutableState<Set<String>>,
    private val blockedTapMessage: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val u = items[index]
        // Reading the state's value here makes this row recompose whenever the limited set is
        // replaced.
        val limited = limitedUserIds.value.contains(u.userId)
        val checked = selectedIds.contains(u.userId)
        // Keyed on the user, so the toggle is rebuilt only when this row's user changes.
        val onClick = remember(u) {
            ForwardToggle(
                u,
                selectedIds,
                limitedUserIds,
                blockedTapMessage
            )
        }
        ForwardTargetRow(
            target = u,
            isLimited = limited,
            isSelected = checked,
            onTap = onClick,
        )
    }

}
