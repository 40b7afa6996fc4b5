/*
 * Writes the sent byte count of a document upload to the send-item DAO as upload-status events
 * arrive. The throttle baseline lives in the passed Ref, which only the Progress branch advances.
 * The Success branch writes bytes.size and leaves the Ref as it is.
 */
package com.evmevik.app.util

import com.evmevik.app.data.local.SendItemDao
import com.evmevik.app.data.local.SendItemEntity
import io.github.jan.supabase.storage.UploadStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Document flavour of the FlowCollector; same 64 KB throttling rule as
// UploadVideoItemCollector.kt.
internal class UploadDocumentItemCollector(
    private val lastWrittenProgress: Ref.LongRef,
    private val dao: SendItemDao,
    private val item: SendItemEntity,
    private val bytes: ByteArray,
) : FlowCollector<UploadStatus> {

    override suspend fun emit(status: UploadStatus) {
        when (status) {
            is UploadStatus.Progress -> {
                if (status.totalBytesSend - lastWrittenProgress.element > 65_536L) {
                    dao.updateUploadProgress(
                        itemId = item.itemId,
                        uploadedBytes = status.totalBytesSend,
                        updatedAt = System.currentTimeMillis(),
                    )
                    // The baseline moves only after a write, so skipped events keep adding up
                    // toward the next threshold.
                    lastWrittenProgress.element = status.totalBytesSend
                }
            }
            is UploadStatus.Success -> {
                // This write always happens, so the stored count ends at the array length even if
                // the last progress events were skipped.
                dao.updateUploadProgress(
                    itemId = item.itemId,
                    uploadedBytes = bytes.size.toLong(),
                    updatedAt = System.currentTimeMillis(),
                )
            }
        }
    }
}
