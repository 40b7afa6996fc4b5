package com.evmevik.app.data.remote.db

import android.content.Context
import android.net.Uri
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog
import io.github.jan.supabase.exceptions.UnknownRestException
import io.github.jan.supabase.storage.storage

/**
 * Compresses one picked image and uploads it to the `chat-images` bucket.
 *
 * Also uploads a thumbnail derived from the exact bytes just compressed
 * for upload (see [MediaRepository.extractImageThumbnailData]) as
 * `thumb_<id>_<index>.jpg`. A thumbnail upload failure is non-fatal
 * (logged, ignored).
 */
internal suspend fun uploadImage(context: Context, uri: Uri, id: String, index: Int, uploadedImageUrls: MutableList<UploadedImageInfo>) {
    val bytes = MediaRepository.compressImage(context, uri) ?: throw Exception("Compression failed")
    // Deterministic name, e.g. id "m1" and index 2 give "m1_2.jpg", so a retry collides with an
    // earlier upload instead of duplicating it.
    val fileName = "${id}_$index.jpg"
    try {
        SupabaseClient.client.storage.from("chat-images").upload(fileName, bytes)
    } catch (e: UnknownRestException) {
        // A previous attempt may already have uploaded this file under the
        // same deterministic name; that case is treated as success and only
        // its public URL is computed.
        if (!(e.message ?: "").contains("already exists", ignoreCase = true)) throw e
        SyncDebugLog.log(context, "UPLOAD_RETRY image already existed, treating as success file=$fileName")
    }
    val url = SupabaseClient.client.storage.from("chat-images").publicUrl(fileName)

    val thumbData = MediaRepository.extractImageThumbnailData(bytes)
    val thumbUrl = thumbData.thumbnailBytes?.let { thumbBytes ->
        try {
            val thumbFileName = "thumb_${id}_$index.jpg"
            try {
                SupabaseClient.client.storage.from("chat-images").upload(thumbFileName, thumbBytes)
            } catch (e: UnknownRestException) {
                // Rethrown errors reach the outer catch below, which logs them and yields a null
                // thumbnail URL.
                if (!(e.message ?: "").contains("already exists", ignoreCase = true)) throw e
            }
            SupabaseClient.client.storage.from("chat-images").publicUrl(thumbFileName)
        } catch (e: Exception) {
            SyncDebugLog.log(context, "image thumbnail upload failed (non-fatal): ${e::class.simpleName}: ${e.message}")
            null
        }
    }
    // Reached only after the main upload succeeded, since earlier failures throw. sizeBytes is the
    // compressed size, and width/height are kept even when the thumbnail upload failed.
    uploadedImageUrls.add(
        UploadedImageInfo(
            url = url,
            index = index,
            thumbnailUrl = thumbUrl,
            sizeBytes = bytes.size.toLong(),
            width = thumbData.width,
            height = thumbData.height
        )
    )
}
