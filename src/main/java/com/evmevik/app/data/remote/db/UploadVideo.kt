/*
 * Uploads one video for a message to Supabase storage and reports the outcome to the caller.
 * MediaRepository is asked for a compressed file; if none is usable, the original content URI is
 * copied into the cache directory instead. The chosen file must pass a 60 MB limit, is uploaded
 * whole to the "chat_videos" bucket under a three-minute timeout, and then a thumbnail is uploaded
 * to "chat-images" on a best-effort basis. On success the local file is deleted and an
 * UploadedVideoInfo is appended to the caller's list. On failure a message is written into the
 * shared error ref and an exception is rethrown.
 */
package com.evmevik.app.data.remote.db

import android.content.Context
import android.net.Uri

import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.MediaRepository.CompressionOutcome
import com.evmevik.app.data.remote.db.MediaRepository.FileTooLargeException

import io.github.jan.supabase.exceptions.UnknownRestException
import io.github.jan.supabase.storage.storage

import java.io.File

import kotlin.io.copyTo

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Results return through the two mutable parameters rather than a return value: the list is only
 * appended to, and the ref's element is overwritten on each failure.
 */
internal suspend fun uploadVideo(
    context: Context,
    uri: Uri,
    id: String,
    index: Int,
    uploadedVideoUrls: MutableList<UploadedVideoInfo>,
    lastVideoUploadError: Ref.ObjectRef<String?>,
) {
    try {
        val outcome = MediaRepository.compressVideoWithPreCheck(context, uri, id, index)
        // Only the Compressed outcome yields a file; the skipped and failed outcomes both give
        // null, which leads to the original-copy path below.
        val compressed = when (outcome) {
            is CompressionOutcome.Compressed -> {
                MediaRepository.logVideoDebug(context, "VIDEO_COMPRESSION_RESULT messageId=$id index=$index result=COMPRESSED sizeBytes=${outcome.file.length()}")
                outcome.file
            }
            is CompressionOutcome.SkippedAlreadyEfficient -> {
                MediaRepository.logVideoDebug(context, "VIDEO_COMPRESSION_RESULT messageId=$id index=$index result=SKIPPED_ALREADY_EFFICIENT")
                null
            }
            is CompressionOutcome.Failed -> {
                MediaRepository.logVideoDebug(context, "VIDEO_COMPRESSION_RESULT messageId=$id index=$index result=FAILED_FALLING_BACK_TO_ORIGINAL reason=${outcome.reason}")
                null
            }
        }
        MediaRepository.logVideoDebug(context, "compressVideo outcome=$outcome")
        if (compressed != null) {
            // Give the compressed file a few rounds to reach a stable size before it is used.
            var stableSize = -1L
            // Samples the length five times, skipping the 300 ms pause in any round where the
            // length matches the previous sample and exceeds 10,000 bytes.
            repeat(5) {
                val current = compressed.length()
                if (current == stableSize && current > 10_000L) return@repeat
                stableSize = current
                delay(300L)
            }
        }
        // Fall back to a copy of the original video when no usable compressed file exists.
        val file: File? =
            if (compressed != null && compressed.length() > 10_000L) compressed
            else {
                val temp = File(context.cacheDir, "upload_temp_${id}_$index.mp4")
                // If the resolver returns null, nothing is copied, and takeIf decides based on
                // whatever already exists at that cache path.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    temp.outputStream().use { out -> input.copyTo(out) }
                }
                temp.takeIf { it.exists() && it.length() > 0L }
            }
        if (file == null) throw Exception("Could not read video - source file unavailable")
        MediaRepository.logVideoDebug(context, "real source file ready, size=${file.length()} bytes")
        if (file.length() > 100L * 1024L * 1024L) {
            throw FileTooLargeException("Video is too large even after compression: ${file.length()} bytes")
        }
        // Example: a 70 MB file (73,400,320 bytes) fails here with FileTooLargeException, which
        // the generic catch at the bottom records and rethrows.
        if (file.length() > 60L * 1024L * 1024L) {
            throw FileTooLargeException("Video is too large to send reliably (max 60 MB): ${file.length()} bytes")
        }
        val fileName = "${id}_$index.mp4"
        MediaRepository.logVideoDebug(context, "starting real Supabase upload, fileName=$fileName, bytes=${file.length()}")
        val started = System.currentTimeMillis()
        // The whole file is read into memory before the upload; after 180,000 ms withTimeout
        // throws TimeoutCancellationException, which is handled at the bottom.
        withTimeout(180_000L) {
            SupabaseClient.client.storage.from("chat_videos").upload(fileName, file.readBytes())
        }
        MediaRepository.logVideoDebug(context, "real Supabase upload finished in ${System.currentTimeMillis() - started}ms")
        val videoUrl = SupabaseClient.client.storage.from("chat_videos").publicUrl(fileName)

        val thumbnailData = MediaRepository.extractVideoThumbnailData(context, file)
        var thumbnailUrl: String? = null
        if (thumbnailData.thumbnailBytes != null) {
            try {
                val tName = "thumb_${id}_$index.jpg"
                try {
                    // An "already exists" REST error is treated as success so the existing
                    // object's URL is still used; any other error reaches the outer catch.
                    SupabaseClient.client.storage.from("chat-images").upload(tName, thumbnailData.thumbnailBytes)
                } catch (e: UnknownRestException) {
                    val raw = e.message.orEmpty()
                    if (!raw.contains("already exists", ignoreCase = true)) throw e
                }
                thumbnailUrl = SupabaseClient.client.storage.from("chat-images").publicUrl(tName)
                MediaRepository.logVideoDebug(context, "thumbnail uploaded successfully, url=$thumbnailUrl")
            } catch (e: Exception) {
                // Thumbnail errors are swallowed, leaving thumbnailUrl null while the video still
                // counts as uploaded.
                MediaRepository.logVideoDebug(context, "thumbnail upload failed (non-fatal): ${e::class.simpleName}: ${e.message}")
            }
        }
        // Read before deletion, because a deleted file reports a length of 0.
        val uploadBytes = file.length()
        // When the compressed file was used it is the same object as file, so either branch
        // removes the uploaded local copy.
        if (compressed != null && compressed.length() > 10_000L) compressed.delete() else file.delete()
        uploadedVideoUrls.add(
            UploadedVideoInfo(
                url = videoUrl,
                index = index,
                thumbnailUrl = thumbnailUrl,
                sizeBytes = uploadBytes,
                width = thumbnailData.width,
                height = thumbnailData.height,
                durationMs = thumbnailData.durationMs,
            ),
        )
    } catch (e: TimeoutCancellationException) {
        // This handler must come before the generic one, since TimeoutCancellationException is
        // also an Exception; rethrowing it as a plain Exception makes the timeout surface as an
        // ordinary failure.
        lastVideoUploadError.element = "Upload timed out after 3 minutes - bytes may be too large for current connection"
        MediaRepository.logVideoDebug(context, "REAL UPLOAD TIMED OUT")
        throw Exception(lastVideoUploadError.element)
    } catch (e: Exception) {
        lastVideoUploadError.element = "${e::class.simpleName}: ${e.message}"
        throw e
    }
}
