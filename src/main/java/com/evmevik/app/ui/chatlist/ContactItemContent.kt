/*
 * Draws one lazy-list entry as a contact row followed by a divider. The contact is looked up by
 * index, and the row's callback passes on its userId and name.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.evmevik.app.data.remote.db.HalaContact

private class ContactItemContent(
    private val items: List<HalaContact>,
    private val onContactSelected: (String, String?) -> Unit,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        ContactRow(
            contact,
            true,
            { onContactSelected(contact.userId ?: return@ContactRow, contact.name) },
            { },
        )
        HorizontalDivider()
    }
}
