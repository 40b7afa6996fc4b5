/*
 * Turns a Supabase storage upload-status flow into send-item progress writes for one item.
 * Progress events are checked against a caller-owned Ref that keeps its value between emit calls,
 * so each upload needs its own Ref. Success writes the full byte-array length.
 */
package com.evmevik.app.util

import com.evmevik.app.data.local.SendItemDao
import com.evmevik.app.data.local.SendItemEntity
import io.github.jan.supabase.storage.UploadStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Audio flavour of the FlowCollector; same 64 KB throttling rule as
// UploadVideoItemCollector.kt.
internal class UploadAudioItemCollector(
    private val lastWrittenProgress: Ref.LongRef,
    private val dao: SendItemDao,
    private val item: SendItemEntity,
    private val bytes: ByteArray,
) : FlowCollector<UploadStatus> {

    override suspend fun emit(status: UploadStatus) {
        // Statuses other than Progress and Success fall through this when and write nothing.
        when (status) {
            is UploadStatus.Progress -> {
                // The test is strictly greater: with the Ref at 100,000, a total of 165,536 is
                // skipped and 165,537 is written.
                if (status.totalBytesSend - lastWrittenProgress.element > 65_536L) {
                    dao.updateUploadProgress(
                        itemId = item.itemId,
                        uploadedBytes = status.totalBytesSend,
                        updatedAt = System.currentTimeMillis(),
                    )
                    lastWrittenProgress.element = status.totalBytesSend
                }
            }
            is UploadStatus.Success -> {
                dao.updateUploadProgress(
                    itemId = item.itemId,
                    uploadedBytes = bytes.size.toLong(),
                    updatedAt = System.currentTimeMillis(),
                )
            }
        }
    }
}
