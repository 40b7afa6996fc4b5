/*
 * Streams the remote URL into the output stream and stores the returned byte count in the shared
 * holder, or zero when the download yields null. It reports whether the download succeeded.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import java.io.OutputStream

import kotlin.jvm.internal.Ref

internal class SingleGroupItemSaveResultAlt(
    private val context: Context,
    private val remoteUrl: String,
    private val streamedByteCount: Ref.LongRef,
) {
    suspend operator fun invoke(stream: OutputStream): Boolean {
        val bytes = MessageRepository.downloadToStream(context, remoteUrl, stream)
        streamedByteCount.element = bytes ?: 0L
        return bytes != null
    }
}
