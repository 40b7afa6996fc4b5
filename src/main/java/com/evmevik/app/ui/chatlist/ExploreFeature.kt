/*
 * One icon, title and description shown as a row in the explore dialog.
 */
package com.evmevik.app.ui.chatlist

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ExploreFeature(
    val icon: ImageVector,
    val title: String,
    val description: String,
)
