package com.evmevik.app.data.remote.db

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.ContactSendPayload
import com.evmevik.app.util.SyncDebugLog
import com.evmevik.app.util.TextSendPayload
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * Safe to call again with the same id: rows already written are accepted rather than reported as
 * failures.
 */
private suspend fun createImageMessage(
    id: String,
    chatId: String,
    senderId: String,
    caption: String?,
    uploadedImageUrls: List<UploadedImageInfo>
) {
    try {
        SupabaseClient.client.from("messages").insert(
            NewMediaMessageInsertWithId(id, chatId, senderId, "image", "sent", caption?.takeIf { it.isNotBlank() })
        )
    } catch (error: Exception) {
        // The failure is ignored if the message row exists anyway; otherwise the original error is rethrown.
        val exists = try {
            SupabaseClient.client.from("messages")
                .select(columns = io.github.jan.supabase.postgrest.query.Columns.ALL) {
                    filter { eq("id", id) }
                }
                .decodeList<MessageRow>()
                .firstOrNull()
        } catch (_: Exception) {
            // A failed lookup counts as missing, so the insert error still surfaces.
            null
        }
        if (exists == null) throw error
    }

    // Runs only after the message row is confirmed, so image rows always follow their message; an
    // empty list leaves a message without images.
    uploadedImageUrls.forEach { info ->
        try {
            SupabaseClient.client.from("message_images").insert(
                NewImageRowInsert(
                    message_id = id,
                    image_url = info.url,
                    position = info.index,
                    thumbnail_url = info.thumbnailUrl,
                    size_bytes = info.sizeBytes,
                    width = info.width,
                    height = info.height
                )
            )
        } catch (error: Exception) {
            // The failure is ignored if the image row exists anyway; otherwise the original error is rethrown.
            val exists = try {
                SupabaseClient.client.from("message_images")
                    .select(columns = io.github.jan.supabase.postgrest.query.Columns.ALL) {
                        filter {
                            // An image row is identified by message id plus position.
                            eq("message_id", id)
                            eq("position", info.index)
                        }
                    }
                    .decodeList<MessageImageExists>()
                    .firstOrNull()
            } catch (_: Exception) {
                null
            }
            if (exists == null) throw error
        }
    }
}

/**
 * Returns true if the message row still exists on the server.
 */
internal suspend fun messageExists(id: String): Boolean =
    try {
        SupabaseClient.client.from("messages").select {
            filter { eq("id", id) }
        }.decodeList<MessageRow>().firstOrNull() != null
    } catch (_: Exception) {
        // Any failure, whether network or decoding, also yields false, so false does not prove the
        // row is gone.
        false
    }

/**
 * Waits for Auth to finish its own recovery/restoration.
 */
private suspend fun waitForAuthenticatedSession(
    appContext: Context? = null,
    timeoutMs: Long = 60_000L
): Boolean {
    // Fast path: session already available
    if (SupabaseClient.client.auth.currentSessionOrNull() != null) return true

    // The refresh attempt runs only when a context is given. Its errors are only logged, so the
    // wait below still runs.
    if (appContext != null) {
        val beforeExists = SupabaseClient.client.auth.currentSessionOrNull() != null
        SyncDebugLog.log(appContext, "AUTH_EXPERIMENT_BEFORE session=$beforeExists")
        try {
            SupabaseClient.client.auth.retrieveUserForCurrentSession(updateSession = true)
            val afterExists = SupabaseClient.client.auth.currentSessionOrNull() != null
            SyncDebugLog.log(appContext, "AUTH_EXPERIMENT_AFTER session=$afterExists")
        } catch (e: Exception) {
            SyncDebugLog.log(appContext, "AUTH_EXPERIMENT_EXCEPTION type=${e::class.simpleName} message=${e.message}")
        }
    }

    if (appContext != null) {
        SyncDebugLog.log(appContext, "WAIT_FOR_AUTH_SESSION_NOT_READY - waiting for Auth's own recovery")
    }

    // Wait for Auth's own restoration to complete.
    val result = withTimeoutOrNull(timeoutMs) {
        // Statuses are matched by simple class name, so a renamed status class never ends the wait
        // early and it runs to timeout.
        SupabaseClient.client.auth.sessionStatus.first { status ->
            val statusName = status::class.simpleName
            // Wait for a usable session OR a terminal refresh failure state
            // or not authenticated state
            SupabaseClient.client.auth.currentSessionOrNull() != null || 
            statusName == "RefreshFailure" || 
            statusName == "NotAuthenticated"
        }
        // Check final state
        SupabaseClient.client.auth.currentSessionOrNull() != null
    }

    if (appContext != null) {
        SyncDebugLog.log(appContext, "WAIT_FOR_AUTH_SESSION_RESULT recovered=${result == true}")
    }

    // A timeout yields null, which counts as no session.
    return result == true
}

/**
 * Media of outgoing messages: images and videos made ready for upload, their thumbnails, and the
 * text and contact sends that write the local row first and then try the server at once.
 */
object MediaRepository {

    sealed class CompressionOutcome {
        data class Compressed(val file: File) : CompressionOutcome()
        object SkippedAlreadyEfficient : CompressionOutcome()
        data class Failed(val reason: String) : CompressionOutcome()
    }

    class FileTooLargeException(message: String) : Exception(message)

    class ImageThumbnailData(val thumbnailBytes: ByteArray?, val width: Int?, val height: Int?)

    class VideoThumbnailData(val thumbnailBytes: ByteArray?, val width: Int?, val height: Int?, val durationMs: Long?)

    /** Longest side of an uploaded image, and of a thumbnail. */
    private const val MAX_IMAGE_SIDE = 1600
    private const val MAX_THUMBNAIL_SIDE = 320

    /** A video at or below this bit rate (bits per second) is sent as it is. */
    private const val EFFICIENT_VIDEO_BITRATE = 2_000_000L

    fun logVideoDebug(context: Context, message: String) = SyncDebugLog.log(context, "VIDEO_DEBUG $message")

    /** Decodes [read]'s image at a power-of-two scale that keeps its longest side near [maxSide]. */
    private fun decodeScaled(maxSide: Int, read: () -> java.io.InputStream?): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        read()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return read()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }

    private fun Bitmap.toJpeg(quality: Int): ByteArray =
        ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

    /** The image at [uri] as a JPEG for upload, or null when it cannot be read. */
    fun compressImage(context: Context, uri: Uri): ByteArray? = try {
        decodeScaled(MAX_IMAGE_SIDE) { context.contentResolver.openInputStream(uri) }?.toJpeg(80)
    } catch (e: Exception) {
        null
    }

    fun compressImageForWorker(context: Context, uri: Uri): ByteArray? = compressImage(context, uri)

    /** The size of the uploaded image [bytes] and a small JPEG of it. */
    fun extractImageThumbnailData(bytes: ByteArray): ImageThumbnailData {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val thumbnail = try {
            decodeScaled(MAX_THUMBNAIL_SIDE) { bytes.inputStream() }?.toJpeg(70)
        } catch (e: Exception) {
            null
        }
        return ImageThumbnailData(thumbnail, bounds.outWidth.takeIf { it > 0 }, bounds.outHeight.takeIf { it > 0 })
    }

    fun extractImageThumbnailDataForWorker(bytes: ByteArray): ImageThumbnailData = extractImageThumbnailData(bytes)

    /** A JPEG of the video's first frame, its size and its length; each part null when it cannot be read. */
    fun extractVideoThumbnailData(context: Context, file: File): VideoThumbnailData {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            val frame = retriever.getFrameAtTime(0)
            VideoThumbnailData(
                frame?.let { Bitmap.createScaledBitmap(it, MAX_THUMBNAIL_SIDE, MAX_THUMBNAIL_SIDE * it.height / maxOf(it.width, 1), true).toJpeg(70) },
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull(),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull(),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            )
        } catch (e: Exception) {
            logVideoDebug(context, "thumbnail extraction failed: ${e::class.simpleName}: ${e.message}")
            VideoThumbnailData(null, null, null, null)
        } finally {
            retriever.release()
        }
    }

    /** The video at [uri] compressed into a file, or null when the compressor fails. */
    suspend fun compressVideo(context: Context, uri: Uri): File? {
        val lastRealProgressTime = Ref.LongRef().apply { element = System.currentTimeMillis() }
        return suspendCancellableCoroutine { continuation ->
            VideoCompressor.start(context, listOf(uri), VideoCompressionListener(lastRealProgressTime, context, continuation))
        }
    }

    /** Compresses the video unless its bit rate is already low. */
    suspend fun compressVideoWithPreCheck(context: Context, uri: Uri, id: String, index: Int): CompressionOutcome = try {
        val retriever = MediaMetadataRetriever()
        val bitrate = try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull()
        } finally {
            retriever.release()
        }
        logVideoDebug(context, "precheck messageId=$id index=$index bitrate=$bitrate")
        if (bitrate != null && bitrate <= EFFICIENT_VIDEO_BITRATE) {
            CompressionOutcome.SkippedAlreadyEfficient
        } else {
            compressVideo(context, uri)?.let { CompressionOutcome.Compressed(it) }
                ?: CompressionOutcome.Failed("compressor gave no file")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CompressionOutcome.Failed("${e::class.simpleName}: ${e.message}")
    }

    /** Stores the pending message row and its one send item, the way the send queue reads them. */
    private suspend fun savePendingSend(context: Context, message: MessageEntity, mediaType: String, payload: String): SendItemEntity {
        val db = HalaDatabase.getInstance(context)
        val now = System.currentTimeMillis()
        db.messageDao().upsertMessage(message)
        val item = SendItemEntity(
            itemId = UUID.randomUUID().toString(),
            messageId = message.id,
            index = 0,
            mediaType = mediaType,
            localFilePath = "",
            state = SendItemState.PENDING,
            textContent = payload,
            updatedAt = now,
            createdAt = now
        )
        db.sendItemDao().insert(item)
        return item
    }

    private fun nowTimestamp() = normalizeTimestampForStorage(Instant.now().toString())

    /** Sends a text (with its reply preview, if any) as message [newTextId]: stored as pending, then sent at once or queued. */
    suspend fun sendTextMessage(
        context: Context,
        chatId: String,
        senderId: String,
        text: String,
        replyToId: String?,
        replyPreview: String,
        replyToSenderId: String?,
        replyToType: String?,
        newTextId: String,
    ) {
        val replyText = replyPreview.takeIf { replyToId != null }
        val message = MessageEntity(newTextId, chatId, senderId, text, "text", "sent", nowTimestamp(), null,
            isPending = true, replyToId = replyToId, replyToText = replyText, replyToSenderId = replyToSenderId,
            replyToType = replyToType)
        val payload = Json.encodeToString(TextSendPayload(text, replyToId, replyText, replyToSenderId, replyToType))
        sendTextImmediately(context, savePendingSend(context, message, "text", payload), newTextId, chatId)
    }

    /** Sends a contact card: [phoneNumbersJson] is a JSON array of `{label, number}`. */
    suspend fun sendContactMessage(
        context: Context,
        chatId: String,
        senderId: String,
        displayName: String,
        phoneNumbersJson: String,
    ) {
        val id = UUID.randomUUID().toString()
        val message = MessageEntity(id, chatId, senderId, null, "contact", "sent", nowTimestamp(), null,
            isPending = true, contactName = displayName, contactPhone = phoneNumbersJson)
        val payload = Json.encodeToString(ContactSendPayload(displayName, phoneNumbersJson))
        val item = savePendingSend(context, message, "contact", payload)
        coroutineScope { SendContactImmediately(context, item, id, chatId)(this) }
    }
}
