/*
 * Holds reusable Compose content as top-level lambda values: icons with accessibility descriptions
 * and text labels for chat actions, dialogs, search controls and debug menu entries. Each is a val
 * built once when the file is initialized, so callers pass the same lambda instance into slot
 * parameters instead of creating a new one at every call site. Two receiver types appear: plain ()
 * -> Unit for icon and title slots, and RowScope.() -> Unit for content laid out inside a Row.
 * None of them holds state or takes arguments, so they can be read in any order.
 */
package com.evmevik.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Close is also used by closeSearchIcon and cancelReplyIcon. Only the contentDescription differs,
 * and that string is what accessibility services announce, so each action keeps its own wording.
 */
val cancelSelectionIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Cancel selection")
}

val replyIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = "Reply")
}

val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription = "Delete")
}

val forwardIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = "Forward")
}

val copyIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ContentCopy, contentDescription = "Copy")
}

val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More")
}

val editText: @Composable () -> Unit = {
    Text("Edit")
}

val shareText: @Composable () -> Unit = {
    Text("Share")
}

val closeSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Close search")
}

val searchInChatText: @Composable () -> Unit = {
    Text("Search in chat")
}

val nextMatchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Next match")
}

/**
 * Reuses the down arrow and rotates it 180 degrees in the graphics layer so it points up. The
 * rotation is applied at draw time and does not change the icon's measured size or layout.
 */
val previousMatchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.KeyboardArrowDown,
        contentDescription = "Previous match",
        modifier = Modifier.graphicsLayer(rotationZ = 180f)
    )
}

val moreOptionsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More options")
}

/**
 * These labels mark their debug purpose only in the visible text; nothing here restricts them to
 * debug builds.
 */
val viewSyncLogText: @Composable () -> Unit = {
    Text("View sync log (debug)")
}

val viewFcmLogText: @Composable () -> Unit = {
    Text("View FCM log (debug)")
}

val viewTickLogText: @Composable () -> Unit = {
    Text("View tick log (debug)")
}

val viewSyncAuditLogText: @Composable () -> Unit = {
    Text("View sync AUDIT log (debug)")
}

val searchText: @Composable () -> Unit = {
    Text("Search")
}

val clearChatText: @Composable () -> Unit = {
    Text("Clear chat")
}

val reportProblemText: @Composable () -> Unit = {
    Text("Report a problem")
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, which place their content
 * in a Row. Lambdas of this type can only be passed where such a receiver is supplied. The small
 * label style keeps this long text compact.
 */
val queueTestButtonText: @Composable RowScope.() -> Unit = {
    Text("QUEUE TEST: download last video via new system", style = MaterialTheme.typography.labelSmall)
}

val addButtonText: @Composable RowScope.() -> Unit = {
    Text("Add")
}

val limitButtonText: @Composable RowScope.() -> Unit = {
    Text("Limit")
}

val blockButtonText: @Composable RowScope.() -> Unit = {
    Text("Block")
}

val scrollToLatestIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Scroll to latest")
}

/**
 * The fixed 18 dp size overrides the Material 3 Icon default of 24 dp, making this close glyph
 * smaller than the other icons here.
 */
val cancelReplyIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Cancel reply", modifier = Modifier.size(18.dp))
}

val copyAllButtonText: @Composable RowScope.() -> Unit = {
    Text("Copy all")
}

val clearLogButtonText: @Composable RowScope.() -> Unit = {
    Text("Clear log")
}

val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Close")
}

val deleteForMeButtonText: @Composable RowScope.() -> Unit = {
    Text("Delete for me")
}

/**
 * The theme's error color marks this as the destructive choice, setting it apart from Delete for
 * me.
 */
val deleteForEveryoneButtonText: @Composable RowScope.() -> Unit = {
    Text("Delete for everyone", color = MaterialTheme.colorScheme.error)
}

/**
 * Its content is identical to cancelClearDialogText, cancelDeleteMessageText and
 * cancelSelectionDialogText, but they are separate values, so editing one leaves the others
 * unchanged.
 */
val cancelDeleteDialogText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

val clearChatQuestionText: @Composable () -> Unit = {
    Text("Clear this chat?")
}

val onlyAffectsDeviceText: @Composable () -> Unit = {
    Text("This only affects your own device. Messages will remain for the other person.")
}

val confirmClearText: @Composable RowScope.() -> Unit = {
    Text("Clear")
}

val cancelClearDialogText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

val uploadInterruptedText: @Composable () -> Unit = {
    Text("Upload interrupted")
}

/**
 * The two newline escapes insert a blank line that separates the explanation from the instruction
 * to delete and resend.
 */
val uploadInterruptedMessageText: @Composable () -> Unit = {
    Text("This upload was interrupted because the app was closed. Hala can no longer continue this upload after the app restarts.\n\nPlease delete this failed message and send the media again.")
}

val deleteMessageText: @Composable RowScope.() -> Unit = {
    Text("Delete message", color = MaterialTheme.colorScheme.error)
}

val cancelDeleteMessageText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

val errorText: @Composable () -> Unit = {
    Text("Error")
}

val okText: @Composable RowScope.() -> Unit = {
    Text("OK")
}

val copyText: @Composable RowScope.() -> Unit = {
    Text("Copy")
}

/**
 * This is a title slot, so it has no RowScope receiver, unlike the cancel button text that
 * follows.
 */
val chooseNumbersText: @Composable () -> Unit = {
    Text("Choose number(s) to send")
}

val cancelSelectionDialogText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
