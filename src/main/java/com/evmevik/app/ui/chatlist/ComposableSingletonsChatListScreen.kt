/*
 * Holds the fixed icons and texts of the chat list screen as shared lambdas. ChatListScreen calls
 * them with currentComposer and 0 from its toolbars, search field and delete dialog. Most are
 * composableLambdaInstance objects typed as Function2. The two dialog button contents are plain
 * RowScope lambdas passed straight to TextButton as content.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is built once and shared across recompositions. The first integer is its key, and no
 * two lambdas here share one.
 */
internal object ComposableSingletonsChatListScreen {
  /**
   * Drawn in the archived toolbar while one archived chat is selected; tapping it clears that
   * selection.
   */
  internal val cancelArchivedSelectionIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(573982382, false) @Composable {
    Icon(imageVector = Icons.Filled.Close,
                contentDescription = "Cancel selection")
  } as Function2<Composer, Int, Unit>

  /**
   * Uses the same Archive icon as the archive action in the main list, so only the description
   * tells the two apart for screen readers.
   */
  internal val unarchiveIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1212924342, false) @Composable {
    Icon(imageVector = Icons.Filled.Archive,
                contentDescription = "Unarchive")
  } as Function2<Composer, Int, Unit>

  /**
   * Shown in the archived toolbar, where tapping it only opens the delete dialog.
   */
  internal val deleteChatIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(244963413, false) @Composable {
    // The error colour marks deleting a chat as destructive. The same applies to the bulk delete
    // below.
    Icon(imageVector = Icons.Filled.Delete,
                contentDescription = "Delete chat",
                tint = MaterialTheme.colorScheme.error)
  } as Function2<Composer, Int, Unit>

  /**
   * Takes a RowScope because it is button content laid out in a row. The scope itself goes unused.
   * It and cancelButtonText are plain composable lambdas: wrapped in composableLambdaInstance, a
   * RowScope lambda fails the runtime's arity check when it is drawn.
   */
  internal val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Delete", color = MaterialTheme.colorScheme.error)
  }

  /**
   * Delete button of the multi-select toolbar. Its description differs from deleteChatIcon, so
   * screen readers announce single and bulk delete differently.
   */
  internal val deleteSelectedIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2132753563, false) @Composable {
    Icon(imageVector = Icons.Filled.Delete,
                contentDescription = "Delete selected",
                tint = MaterialTheme.colorScheme.error)
  } as Function2<Composer, Int, Unit>

  /**
   * This has the same icon and description as cancelArchivedSelectionIcon, but a separate key and
   * instance.
   */
  internal val cancelSelectionIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1960053764, false) @Composable {
    Icon(imageVector = Icons.Filled.Close,
                contentDescription = "Cancel selection")
  } as Function2<Composer, Int, Unit>

  /**
   * Shown in the search field while the query is empty, in a smaller style than the field's
   * bodyMedium text.
   */
  internal val searchPlaceholder: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1815876960, false) @Composable {
    Text(text = "Search chats", style = MaterialTheme.typography.bodySmall)
  } as Function2<Composer, Int, Unit>

  /**
   * At 18dp the leading icon is smaller than Material's 24dp default, which fits the bodyMedium
   * text of the field.
   */
  internal val searchIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(393247521, false) @Composable {
    // A null contentDescription makes screen readers skip this icon as decorative.
    Icon(imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp))
  } as Function2<Composer, Int, Unit>

  /**
   * Default text colour, unlike the error-coloured Delete button beside it.
   */
  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * The same body text serves the single and the bulk delete dialog.
   */
  internal val deleteDialogText: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1577472959, false) @Composable {
    Text(text = "This only affects your own device.")
  } as Function2<Composer, Int, Unit>

  /**
   * Auto-mirrored, so the arrow flips in right-to-left layouts; it sits in the archived title bar
   * and leaves that view.
   */
  internal val backIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1001486323, false) @Composable {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  } as Function2<Composer, Int, Unit>
}
