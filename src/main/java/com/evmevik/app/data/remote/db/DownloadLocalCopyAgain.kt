/*
 * Writes a remote URL's content into the given stream, returning true when downloadToStream yields
 * non-null.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import java.io.OutputStream

internal suspend fun downloadLocalCopyAgain(
    context: Context,
    remoteUrl: String,
    stream: OutputStream
): Boolean = MessageRepository.downloadToStream(context, remoteUrl, stream) != null
