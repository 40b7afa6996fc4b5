package com.evmevik.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Returns null if the source cannot be opened, any step throws, or neither lookup yields a frame.
 */
internal suspend fun extractVideoFrame(ctx: Context, url: String): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(ctx, Uri.parse(url))
        // Use OPTION_CLOSEST_SYNC (fast, returns nearest keyframe).
        // Fall back to the keyframe near 0.5 s if the first frame is unavailable.
        val bitmap = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: retriever.getFrameAtTime(500_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        bitmap
    } catch (_: Exception) {
        null
    } finally {
        retriever.release()
    }
}
