/*
 * Holds the video preview icons as composable lambdas in an object, built once on first access;
 * their glyphs, tints and labels match the image preview set.
 */
package com.evmevik.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object VideoPreviewScreenSingletons {
    val cancelIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, contentDescription = "Cancel", tint = Color.White)
        }
    
    val emojiIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.EmojiEmotions,
                contentDescription = "Emoji",
                tint = Color.White.copy(alpha = 0.8f)
            )
        }
    
    /**
     * Without a tint it follows LocalContentColor, and the auto-mirrored glyph flips for
     * right-to-left text.
     */
    val sendIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.Send,
                contentDescription = "Send"
            )
        }
    
}
