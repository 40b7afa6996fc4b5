/*
 * Draws the contact at a list index as a row followed by a divider; the index must lie within
 * items.
 */
package com.evmevik.app.ui.chatlist

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evmevik.app.data.remote.db.HalaContact

class ContactListItem(
    private val items: List<HalaContact>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        ContactRow(
            items[index],
            false,
            remember { EmptyAction },
            remember(context) { InviteShareAction(context) },
        )
        HorizontalDivider()
    }
}
