/*
 * Picks one of two Material 3 colour schemes and a matching set of extended colours, then wraps
 * the given content in MaterialTheme with them and the shared Typography. The dark and light
 * schemes set the same roles. Roles they don't list keep the Material 3 defaults for that scheme.
 * HalaTheme turns ThemeMode into one dark flag first, and both later choices key off that flag, so
 * the Material scheme and the extended colours always match.
 */
package com.evmevik.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

// ─── Colour Schemes ───

private val DarkColorScheme: ColorScheme = darkColorScheme(
    // ── M3 primary ──
    primary = HalaGold,
    onPrimary = DarkOnGold,
    primaryContainer = DarkSentBubble,
    onPrimaryContainer = DarkTextPrimary,

    // ── M3 secondary ──
    secondary = HalaGold,

    // ── Backgrounds ──
    background = DarkBgGradientTop,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    surfaceVariant = DarkReceivedBubble,
    onSurfaceVariant = DarkTextPrimary,
    // Dialogs' container
    surfaceContainerHigh = DarkDialogSurface,

    // ── Error ──
    error = Color(0xFFFF6E6E),
)

/**
 * Sets the same roles as DarkColorScheme, so any role added to one scheme should also be added
 * here, or light mode falls back to a Material default.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    // ── M3 primary ──
    primary = HalaGoldDark,
    onPrimary = Color.White,
    primaryContainer = LightSentBubble,
    onPrimaryContainer = LightTextPrimary,

    // ── M3 secondary ──
    secondary = HalaGoldDark,

    // ── Backgrounds ──
    background = LightBg,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightReceivedBubble,
    onSurfaceVariant = LightTextPrimary,
    // Dialogs' container
    surfaceContainerHigh = LightDialogSurface,

    // ── Error ──
    error = Color(0xFFB3261E),
)

// ─── Theme Composable ───

@Composable
fun HalaTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // SYSTEM reads the device setting at composition time through isSystemInDarkTheme, so a system
    // change recomposes with the other scheme. DARK and LIGHT ignore the device.
    val darkTheme = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val extended = if (darkTheme) DarkExtendedColors else LightExtendedColors

    // The extended colours are provided outside MaterialTheme, so content reads them from
    // LocalHalaExtendedColors next to MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalHalaExtendedColors provides extended) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content,
        )
    }
}
