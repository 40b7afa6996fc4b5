/*
 * Downloads the remote URL into the stream and writes the byte count into a shared long holder,
 * using zero on failure. It returns whether the download succeeded.
 */
package com.evmevik.app.data.remote.db

import android.content.Context

import java.io.OutputStream

import kotlin.jvm.internal.Ref

internal class SingleGroupItemSaveResult(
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
