package com.evmevik.app.data.remote.db

import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.postgrest.from

/**
 * Safe to call again with the same id: rows already written are accepted rather than reported as
 * failures.
 */
private suspend fun createImageMessage(
    id: String,
    chatId: String,
    senderId: String,
    caption: String?,
    uploadedImageUrls: List<MediaRepository.UploadedImageInfo>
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
