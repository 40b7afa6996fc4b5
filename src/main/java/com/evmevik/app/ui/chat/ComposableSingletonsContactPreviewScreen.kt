/*
 * Holds two composable lambdas, created once in a singleton object, that draw the cancel and send
 * icons with spoken labels.
 */
package com.evmevik.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsContactPreviewScreen {
    val cancelIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Close, contentDescription = "Cancel")
    }

    /**
     * The auto-mirrored Send icon flips its arrow in right-to-left layouts.
     */
    val sendIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
    }
}
