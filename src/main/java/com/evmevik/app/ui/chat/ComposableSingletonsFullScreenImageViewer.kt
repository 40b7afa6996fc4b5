/*
 * Holds one shared composable that draws the close-button icon for the full-screen image viewer.
 */
package com.evmevik.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsFullScreenImageViewer {
    /**
     * The tint is fixed white rather than taken from the theme.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Close",
            tint = Color.White
        )
    }
}
