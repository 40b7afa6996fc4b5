/*
 * Holds one white close icon as a composable lambda in an object, built once so every use shares
 * the same instance.
 */
package com.evmevik.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object VideoGroupViewerSingletons {
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White) }
    
}
