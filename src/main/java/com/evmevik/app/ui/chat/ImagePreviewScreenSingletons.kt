/*
 * Holds the image preview icons as composable lambdas in an object, built once on first access, so
 * every reader gets the same instance.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ImagePreviewScreenSingletons {
    val cancelIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, contentDescription = "Cancel", tint = Color.White)
        }
    
    /**
     * Alpha 0.8 dims the white emoji icon a little.
     */
    val emojiIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.EmojiEmotions,
                contentDescription = "Emoji",
                tint = Color.White.copy(alpha = 0.8f)
            )
        }
    
    /**
     * With no tint, Icon uses LocalContentColor, and the auto-mirrored glyph flips in
     * right-to-left layouts.
     */
    val sendIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.Send,
                contentDescription = "Send"
            )
        }
    
    /**
     * Sized at 10 dp rather than Icon's default 24 dp, so the close glyph fits a small badge.
     */
    val removeIcon: @Composable () -> Unit = {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "Remove",
                        modifier = Modifier.size(10.dp),
                        tint = Color.White
                    )
                }
    
}
