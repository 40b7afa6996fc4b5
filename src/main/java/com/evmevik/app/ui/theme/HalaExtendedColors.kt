/*
 * Defines the theme colors that Material's ColorScheme lacks, with a dark set, a light set and a
 * composition local that hands the active set to composables.
 */
package com.evmevik.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

/**
 * Theme tokens that don't map onto [androidx.compose.material3.ColorScheme] slots.
 */
data class HalaExtendedColors(
    val sentBubble: Color,
    val receivedBubble: Color,
    val sentBubbleBorder: Color?,
    val readTick: Color,
    val goldAccent: Color,
    /** The app's background, drawn by its root surface. */
    val background: Brush,
)

/** The dark theme's background: Top to Mid to Bottom. */
private val DarkBgGradient = Brush.verticalGradient(listOf(DarkBgGradientTop, DarkBgGradientMid, DarkBgGradientBottom))

/**
 * This is the fallback when no provider sets the local, and it matches DarkExtendedColors field by
 * field. Being static, a new provided value recomposes the whole subtree under the provider.
 */
val LocalHalaExtendedColors = staticCompositionLocalOf {
    HalaExtendedColors(
        sentBubble = DarkSentBubble,
        receivedBubble = DarkReceivedBubble,
        sentBubbleBorder = HalaGold.copy(alpha = 0.55f),
        readTick = ReadTickBlue,
        goldAccent = HalaGold,
        background = DarkBgGradient,
    )
}

val DarkExtendedColors = HalaExtendedColors(
    sentBubble = DarkSentBubble,
    receivedBubble = DarkReceivedBubble,
    sentBubbleBorder = HalaGold.copy(alpha = 0.55f),
    readTick = ReadTickBlue,
    goldAccent = HalaGold,
    background = DarkBgGradient,
)

/**
 * The light theme has no sent-bubble border, so readers must handle null. It uses a solid white
 * background and the darker gold accent.
 */
val LightExtendedColors = HalaExtendedColors(
    sentBubble = LightSentBubble,
    receivedBubble = LightReceivedBubble,
    sentBubbleBorder = null,
    readTick = ReadTickBlue,
    goldAccent = HalaGoldDark,
    background = SolidColor(LightBg),
)
