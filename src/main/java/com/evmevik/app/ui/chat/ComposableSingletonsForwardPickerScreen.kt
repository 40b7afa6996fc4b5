/*
 * Provides fixed composable pieces for the forward picker: toolbar icons, a search placeholder,
 * list section headers and dialog text. Each is a val in a singleton, so it is built once and the
 * same lambda instance is passed every time. The headers are LazyItemScope extensions, so they fit
 * directly as lazy list item content. The OK text is a RowScope extension, so it fits directly as
 * button content.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsForwardPickerScreen {
    val cancelIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Cancel")
    }

    val searchPlaceholder: @Composable () -> Unit = {
        Text("Search")
    }

    /**
     * The contentDescription is null, so screen readers skip this decorative icon.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

    /**
     * Both headers share padding, primary color and the labelLarge style, so change them together
     * to keep the sections matching.
     */
    val recentChatsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Recent chats",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
    }

    val contactsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Contacts",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
    }

    val okButtonText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val cantForwardTitle: @Composable () -> Unit = {
        Text("Can't forward")
    }

    val sendIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Send, contentDescription = "Send")
    }
}
