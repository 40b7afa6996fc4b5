/*
 * Holds the message composer's icons as composable lambdas in an object, created once on first
 * access so each reader gets the same instance; none sets a tint, so all take LocalContentColor.
 */
package com.evmevik.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageComposerSingletons {
    /**
     * Each contentDescription here is the label that accessibility services read for the icon.
     */
    val emojiIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.EmojiEmotions,
                contentDescription = "Emoji"
            )
        }
    
    val attachIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.AttachFile,
                contentDescription = "Attach"
            )
        }
    
    val finishRecordingIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Check,
                contentDescription = "Finish recording"
            )
        }
    
    /**
     * Draws the same Delete icon and description as discardIcon, but as a separate lambda
     * instance.
     */
    val recordingDiscardIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Delete,
                contentDescription = "Discard"
            )
        }
    
    val discardIcon: @Composable () -> Unit = {
                        Icon(
                            Icons.Filled.Delete,
                            contentDescription = "Discard"
                        )
                    }
    
    /**
     * Uses the plain filled Send glyph, which does not flip in right-to-left layouts the way the
     * auto-mirrored one does.
     */
    val sendIcon: @Composable () -> Unit = {
                        Icon(
                            Icons.Filled.Send,
                            contentDescription = "Send"
                        )
                    }
    
}
