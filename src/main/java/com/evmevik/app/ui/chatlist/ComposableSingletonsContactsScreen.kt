/*
 * Supplies fixed pieces of contacts-screen UI (labels, icons and list section headers) as
 * composable lambdas held in properties of one object. An object's properties are initialized
 * once, so every read returns the same lambda instance, which screens can pass straight into
 * composable slots. Each lambda's receiver type limits where it can run: RowScope ones go inside
 * row-based content such as a button, and LazyItemScope ones only inside a lazy list item.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evmevik.app.ui.theme.HalaTheme

/**
 * ComposableSingletonsContactsScreen
 *
 * Description: holds the shared composable lambdas used by the contacts screen
 */
object ComposableSingletonsContactsScreen {
  internal val searchPlaceholder: @Composable () -> Unit = {
      Text(
      text = ("Search contacts"),
      style = MaterialTheme.typography.bodySmall,
    )
  }

  /**
   * Takes its color from HalaTheme.extendedColors rather than the Material color scheme, so the
   * gold accent follows that theme's extension values.
   */
  internal val inviteButtonText: @Composable RowScope.() -> Unit = {
      Text(
            text = "Invite",
            color = HalaTheme.extendedColors.goldAccent,
        )
  }

  /**
   * Draws the same auto-mirrored back arrow as backIcon. Only the contentDescription that
   * accessibility services read out differs.
   */
  internal val closeSearchIcon: @Composable () -> Unit = {
      Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Close search",
        )
  }

  internal val backIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
      )
  }

  /**
   * Shares its style, color and 16 by 4 dp padding with inviteToHalaHeader, so both section
   * headers line up.
   */
  internal val onHalaHeader: @Composable LazyItemScope.() -> Unit = {
      Text(
          text = "On Hala",
          style = MaterialTheme.typography.labelLarge,
          color = MaterialTheme.colorScheme.primary,
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
  }

  internal val inviteToHalaHeader: @Composable LazyItemScope.() -> Unit = {
      Text(
            text = "Invite to Hala",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
  }

  internal val refreshMenuText: @Composable () -> Unit = {
      Text(
            text = "Refresh",
        )
  }

  internal val moreOptionsIcon: @Composable () -> Unit = {
      Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "More options",
        )
  }

  /**
   * Its contentDescription repeats the searchPlaceholder text.
   */
  internal val searchIcon: @Composable () -> Unit = {
      Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = "Search contacts",
        )
  }
}
