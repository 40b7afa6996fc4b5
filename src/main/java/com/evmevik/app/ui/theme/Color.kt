/*
 * Fixed color constants for the dark and light themes, which HalaExtendedColors groups into
 * per-theme tokens.
 */
package com.evmevik.app.ui.theme

import androidx.compose.ui.graphics.Color

val HalaGold = Color(0xFFD4AF37)
val HalaGoldDark = Color(0xFFB8860B)

/**
 * Three stops of the dark vertical background gradient, top to bottom.
 */
val DarkBgGradientTop = Color(0xFF120A1F)
val DarkBgGradientMid = Color(0xFF1E0B36)
val DarkBgGradientBottom = Color(0xFF2D1150)
val DarkSentBubble = Color(0xFF241938)
val DarkReceivedBubble = Color(0xFF1B1128)
val DarkSurface = Color(0xFF2A1C40)
val DarkDialogSurface = Color(0xFF1E1330)
val DarkTextPrimary = Color(0xFFEDE6F5)
val DarkOnGold = Color(0xFF2B1245)

val ReadTickBlue = Color(0xFF4FC3F7)

val LightBg = Color(0xFFFFFFFF)
val LightSurface = Color(0xFFF5F0FA)
val LightSentBubble = Color(0xFFE4D4F7)
val LightReceivedBubble = Color(0xFFF0F0F0)
/**
 * Same value as DarkOnGold.
 */
val LightTextPrimary = Color(0xFF2B1245)
val LightDialogSurface = Color(0xFFFFFFFF)
