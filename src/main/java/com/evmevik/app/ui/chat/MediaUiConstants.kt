package com.evmevik.app.ui.chat

import androidx.compose.ui.unit.dp

private const val BYTES_PER_MB = 1024.0 * 1024.0

/**
 * Uses 1024 × 1024 bytes per MB, so 1572864 bytes gives "1.5 MB".
 */
fun formatFileSizeMb(sizeBytes: Long): String {
    val mb = sizeBytes / BYTES_PER_MB
    return String.format("%.1f MB", mb)
}

/** Blur applied to media before it is downloaded. */
val PRE_DOWNLOAD_MEDIA_BLUR = 10.dp

/** Alpha of the overlay drawn over pre-download media. */
const val PRE_DOWNLOAD_OVERLAY_ALPHA = 0.12f

/** Legacy alpha for pre-download media. */
const val PRE_DOWNLOAD_MEDIA_ALPHA_LEGACY = 0.8f
