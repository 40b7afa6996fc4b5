package com.evmevik.app.util

import com.evmevik.app.data.local.SendItemDao
import com.evmevik.app.data.local.SendItemEntity
import io.github.jan.supabase.storage.UploadStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Records upload progress of a video item in the send queue.
internal class UploadVideoItemCollector(
    private val lastWrittenProgress: Ref.LongRef,
    private val dao: SendItemDao,
    private val item: SendItemEntity,
    private val videoBytes: ByteArray,
) : FlowCollector<UploadStatus> {

    /**
     * Progress events under the threshold are dropped, not buffered. Only Success guarantees the
     * final figure reaches the DB.
     */
    override suspend fun emit(status: UploadStatus) {
        when (status) {
            is UploadStatus.Progress -> {
                // Write-throttling: only update DB if more than 64 KB has
                // been sent since last DB write.
                if (status.totalBytesSend - lastWrittenProgress.element > 65_536L) {
                    dao.updateUploadProgress(
                        itemId = item.itemId,
                        uploadedBytes = status.totalBytesSend,
                        updatedAt = System.currentTimeMillis(),
                    )
                    
                    // This is set only after the write returns, so a failed DAO call leaves the
                    // threshold measured from the last stored value.
                    lastWrittenProgress.element = status.totalBytesSend
                }
            }
            is UploadStatus.Success -> {
                // This final write is unthrottled, and it stores videoBytes.size, the same figure
                // uploadVideoItem recorded as sizeBytes.
                dao.updateUploadProgress(
                    itemId = item.itemId,
                    uploadedBytes = videoBytes.size.toLong(),
                    updatedAt = System.currentTimeMillis(),
                )
            }
        }
    }
}
