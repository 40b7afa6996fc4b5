/*
 * Adapts the compressor's callbacks to a suspended coroutine that waits for a File or null.
 * Success, failure and cancel callbacks resume the continuation passed in, while progress
 * callbacks only log and stamp the shared time ref, which stays readable to whoever created the
 * listener.
 */
package com.evmevik.app.data.remote.db

import android.content.Context
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref
import java.io.File

// Resumes the continuation with the compressed file, or with null on failure or cancellation.
class VideoCompressionListener(
    private val lastRealProgressTime: Ref.LongRef,
    private val context: Context,
    private val continuation: CancellableContinuation<File?>
) : CompressionListener {
    override fun onStart(index: Int) {
    }

    override fun onSuccess(index: Int, size: Long, path: String?) {
        if (path != null) {
            val compressedFile = File(path)
            // The empty handler means no cleanup runs if the coroutine was cancelled before it
            // resumes.
            continuation.resume(compressedFile) { _, _, _ -> }
        } else {
            continuation.resume(null) { _, _, _ -> }
        }
    }

    override fun onFailure(index: Int, failureMessage: String) {
        MediaRepository.logVideoDebug(context, "compression onFailure: $failureMessage")
        continuation.resume(null) { _, _, _ -> }
    }

    override fun onProgress(index: Int, percent: Float) {
        // Milliseconds since the epoch, written so the ref's holder knows when progress last
        // arrived.
        lastRealProgressTime.element = System.currentTimeMillis()
        MediaRepository.logVideoDebug(context, "compression progress: ${percent}%")
    }

    override fun onCancelled(index: Int) {
        continuation.resume(null) { _, _, _ -> }
    }
}
