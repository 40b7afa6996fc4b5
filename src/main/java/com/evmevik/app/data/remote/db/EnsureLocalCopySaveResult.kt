/*
 * Streams the remote URL into the given output stream and reports success when the download
 * returns a non-null result.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import java.io.OutputStream

internal class EnsureLocalCopySaveResult(
    private val context: Context,
    private val remoteUrl: String,
) {
    suspend operator fun invoke(stream: OutputStream): Boolean {
        return MessageRepository.downloadToStream(context, remoteUrl, stream) != null
    }
}
