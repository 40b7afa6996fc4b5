// Stand-in for LightCompressor's video compressor, which no registry here serves: the one entry point
// the app calls. It does not re-encode; on a thread of its own it copies each video unchanged into the
// app's cache and hands the copy back through the listener, as a compression that changed nothing.
package com.abedelazizshe.lightcompressorlibrary

import android.content.Context
import android.net.Uri
import java.io.File

object VideoCompressor {
    fun start(context: Context, uris: List<Uri>, listener: CompressionListener) {
        Thread {
            uris.forEachIndexed { index, uri ->
                listener.onStart(index)
                try {
                    val out = File(context.cacheDir, "compressed_${System.nanoTime()}_$index.mp4")
                    val input = context.contentResolver.openInputStream(uri) ?: error("cannot read $uri")
                    input.use { source -> out.outputStream().use { source.copyTo(it) } }
                    // Progress is reported once, at 100, after the copy; LightCompressor reports
                    // it repeatedly while compressing.
                    listener.onProgress(index, 100f)
                    listener.onSuccess(index, out.length(), out.path)
                } catch (e: Exception) {
                    listener.onFailure(index, e.message ?: e.toString())
                }
            }
        }.start()
    }
}
