/*
 * Reads duration metadata through MediaMetadataRetriever, choosing the data-source overload by
 * string prefix and releasing the retriever whatever the outcome.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

// Reads the media duration in milliseconds; returns null when it can't be determined.
internal suspend fun extractDurationMs(safeUrl: String, context: Context): Int? {
    val retriever = MediaMetadataRetriever()
    return try {
        // The prefix check also matches https. Other strings are parsed as a Uri and resolved
        // through the context. Any exception, or metadata that is missing or not numeric, yields
        // null.
        if (safeUrl.startsWith("http")) {
            retriever.setDataSource(safeUrl, emptyMap<String, String>())
        } else {
            retriever.setDataSource(context, Uri.parse(safeUrl))
        }
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        duration?.toIntOrNull()
    } catch (e: Exception) {
        null
    } finally {
        retriever.release()
    }
}
