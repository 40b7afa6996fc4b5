/*
 * Streams a remote URL into the caller's stream; success means downloadToStream returned non-null.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import java.io.OutputStream

internal suspend fun downloadLocalCopy(
    context: Context,
    remoteUrl: String,
    stream: OutputStream
): Boolean = MessageRepository.downloadToStream(context, remoteUrl, stream) != null
