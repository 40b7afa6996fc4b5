/*
 * Draws a circular avatar: a white uppercase initial on a palette color chosen by hashing the
 * name, or a white person icon on neutral gray when the trimmed name is empty or starts with a
 * non-letter. Case and surrounding whitespace do not change the color.
 */
package com.evmevik.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/** Saturated palette — all provide strong contrast against a white letter. */
private val avatarPalette = listOf(
    Color(0xFF2563EB), // blue
    Color(0xFF059669), // emerald
    Color(0xFF7C3AED), // violet
    Color(0xFFE11D48), // rose
    Color(0xFFEA580C), // orange
    Color(0xFF0E7490), // cyan
    Color(0xFFDB2777), // pink
    Color(0xFF4F46E5), // indigo
)

/**
 * This one background is shared by every avatar without a letter initial.
 */
private val avatarNeutral = Color(0xFF64748B)

@Composable
fun AvatarCircle(name: String, size: Dp, modifier: Modifier = Modifier) {
    val trimmed = name.trim()
    val firstChar = trimmed.firstOrNull()
    val initial = firstChar?.takeIf { it.isLetter() }?.uppercaseChar()?.toString()
    val tint = if (initial != null) {
        // Clearing the sign bit keeps the index non-negative; a hash of -1 becomes 2147483647, and
        // 2147483647 % 8 = 7, the indigo entry.
        avatarPalette[(trimmed.lowercase().hashCode() and Int.MAX_VALUE) % avatarPalette.size]
    } else {
        avatarNeutral
    }
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(tint),
        contentAlignment = Alignment.Center,
    ) {
        if (initial != null) {
            // A 40.dp circle gets a 16.8.sp letter (40 × 0.42).
            Text(
                initial,
                color = Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            // The null contentDescription leaves the icon unannounced by accessibility services.
            Icon(
                Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(size * 0.55f),
                tint = Color.White.copy(alpha = 0.92f),
            )
        }
    }
}
