/*
 * Holds the data settings screen's two fixed composables, a Done label for row-based button
 * content and a back-arrow icon, each created once as an object property.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * ComposableSingletonsDataSettingsScreen
 *
 * Description: holds the shared composable lambdas used by the data settings screen
 */
object ComposableSingletonsDataSettingsScreen {
  internal val doneButtonText: @Composable RowScope.() -> Unit = {
      Text("Done")
  }

  /**
   * Uses the non-mirrored Icons.Filled.ArrowBack, so unlike the contacts screen's arrow it does
   * not flip in right-to-left layouts.
   */
  internal val backIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.ArrowBack,
          contentDescription = "Back",
      )
  }
}
