package com.evmevik.app.util

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.OutputStream
import java.util.concurrent.CancellationException

object NetworkDownloader {
    private val client = HttpClient(OkHttp) {
        // An error status (such as 404 for a missing object) fails the download instead of saving
        // the error page as the file.
        expectSuccess = true
        install(HttpTimeout) {
            // Long request and socket limits leave room for slow, large bodies; connecting must
            // succeed within 30 seconds.
            requestTimeoutMillis = 180_000
            socketTimeoutMillis = 180_000
            connectTimeoutMillis = 30_000
        }
    }

    /**
     * Downloads a file from [url] into [outputStream], invoking [onProgress] as bytes stream in.
     *
     * The body is read as a streaming [ByteReadChannel] and pumped directly into [outputStream]
     * without materializing the full payload in memory.
     * [onProgress] is invoked as (bytesCopiedSoFar, totalBytesOrResolvedSoFar); when the
     * server does not report a Content-Length the second argument equals the first.
     * Returns the number of bytes written, or null if the download failed.
     */
    suspend fun downloadToStream(
        context: Context,
        url: String,
        outputStream: OutputStream,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): Long? {
        val startedAt = System.currentTimeMillis()
        return try {
            val statement: HttpStatement = client.prepareGet(url)
            // Declared outside execute so the count survives the block and can be returned.
            var copied = 0L
            statement.execute { response ->
                val reportedLength = response.contentLength()
                val totalHint = reportedLength ?: -1L
                val body = response.bodyAsChannel()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (!body.isClosedForRead) {
                    val read = body.readAvailable(buffer, 0, buffer.size)
                    // A read of zero or less ends the copy.
                    if (read <= 0) break
                    outputStream.write(buffer, 0, read)
                    copied += read
                    // Without a positive Content-Length, the total tracks the bytes copied, e.g.
                    // after 8192 bytes it reports (8192, 8192).
                    val total = if (totalHint > 0L) totalHint else copied
                    onProgress(copied, total)
                }
            }
            copied
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged and turned
            // into null.
            throw e
        } catch (e: Exception) {
            SyncDebugLog.log(
                context,
                "DOWNLOAD_TO_STREAM FAILED url=$url exceptionType=${e::class.simpleName} message=${e.message} elapsedMs=${System.currentTimeMillis() - startedAt}"
            )
            // Any bytes written before the failure stay in outputStream, which is never closed
            // here.
            null
        }
    }
}
