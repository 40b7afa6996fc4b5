/*
 * Returns the sync frame nearest time zero of a video as a bitmap, or null on any exception; the
 * retriever is released in every case.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

suspend fun extractVideoFrame(url: String, ctx: Context): Bitmap? = MediaMetadataRetriever().let { retriever -> try {
    // http-prefixed strings are read as network sources with no headers, and anything else is
    // parsed as a Uri.
    if (url.startsWith("http")) retriever.setDataSource(url, emptyMap<String, String>())
    else retriever.setDataSource(ctx, Uri.parse(url))
    retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
} catch (_: Exception) { null } finally { retriever.release() } }
