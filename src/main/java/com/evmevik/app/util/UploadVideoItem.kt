/*
 * Uploads one queued video. The whole file is read into memory, the item is set to UPLOADING with
 * its size, and then the bytes go to the chat_videos bucket while a collector records progress.
 * The function returns only once the upload flow finishes.
 */
package com.evmevik.app.util

import com.evmevik.app.data.local.SendItemDao
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.storage.storage
import io.github.jan.supabase.storage.uploadAsFlow
import java.io.File
import kotlin.io.readBytes
import kotlin.jvm.internal.Ref

/**
 * Reads [uploadSourceFile], marks the item as uploading with its total size
 * and streams the bytes to the video bucket, recording progress as it goes.
 */
suspend fun uploadVideoItem(
    uploadSourceFile: File,
    dao: SendItemDao,
    item: SendItemEntity,
    fileName: String,
) {
    // If the read fails it throws here, before the item's state is touched.
    val videoBytes = uploadSourceFile.readBytes()

    dao.updateState(
        itemId = item.itemId,
        state = SendItemState.UPLOADING,
        sizeBytes = videoBytes.size.toLong(),
        updatedAt = System.currentTimeMillis(),
    )

    // Starting at -1 means the first write happens once 65,536 bytes have been sent, because
    // 65,536 - (-1) exceeds the limit.
    val lastWrittenProgressBytes = Ref.LongRef().apply { element = -1L }
    SupabaseClient.client.storage
        .from("chat_videos")
        .uploadAsFlow(fileName, videoBytes)
        .collect(
            UploadVideoItemCollector(
                lastWrittenProgress = lastWrittenProgressBytes,
                dao = dao,
                item = item,
                videoBytes = videoBytes,
            )
        )
}
