/*
 * Lets composables read the current extended colors through one accessor.
 */
package com.evmevik.app.ui.theme

import androidx.compose.runtime.Composable

object HalaTheme {
    val extendedColors: HalaExtendedColors
        @Composable get() = LocalHalaExtendedColors.current
}
