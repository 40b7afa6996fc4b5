/*
 * Copies a remote URL into the supplied stream and reports success as a non-null download result.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import java.io.OutputStream

internal suspend fun downloadLocalCopyOnce(
    context: Context,
    remoteUrl: String,
    stream: OutputStream
): Boolean = MessageRepository.downloadToStream(context, remoteUrl, stream) != null
