/*
 * Holds one shared back-arrow icon lambda, meant as IconButton content.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Created once and shared, so every back button here reuses the same lambda; 638927238 is its
 * fixed key.
 */
internal object ComposableSingletonsBlockedContactsScreen {
  internal val backIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(638927238, false) @Composable {
    // Icons.Filled.ArrowBack is not the auto-mirrored variant, so it does not flip in
    // right-to-left layouts, unlike backIcon in ComposableSingletonsChatListScreen.
    Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "Back"
            )
  } as Function2<Composer, Int, Unit>
}
