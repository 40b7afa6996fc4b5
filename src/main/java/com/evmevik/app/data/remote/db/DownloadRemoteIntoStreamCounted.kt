/*
 * Streams a remote URL into the given stream, storing the written byte count in the caller's
 * reference and returning success.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import java.io.OutputStream

import kotlin.jvm.internal.Ref

internal suspend fun downloadRemoteIntoStreamCounted(
    context: Context,
    remoteUrl: String,
    streamedByteCount: Ref.LongRef,
    stream: OutputStream
): Boolean {
    val written = MessageRepository.downloadToStream(context, remoteUrl, stream)
    // A failed download counts as zero bytes written
    streamedByteCount.element = written ?: 0L
    // An empty download that succeeded reports 0 bytes and true, while a failed one reports 0
    // bytes and false.
    return written != null
}
