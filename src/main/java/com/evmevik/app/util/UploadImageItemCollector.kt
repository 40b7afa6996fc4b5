/*
 * Mirrors the upload-status events of an image upload into the send-item table, keyed by
 * item.itemId. Each Progress event is compared with the byte count held in the shared Ref, and
 * only large enough jumps reach the DAO. The Success event records the size of the whole array.
 */
package com.evmevik.app.util

import com.evmevik.app.data.local.SendItemDao
import com.evmevik.app.data.local.SendItemEntity
import io.github.jan.supabase.storage.UploadStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Image flavour of the FlowCollector; same 64 KB throttling rule as
// UploadVideoItemCollector.kt.
internal class UploadImageItemCollector(
    private val lastWrittenProgress: Ref.LongRef,
    private val dao: SendItemDao,
    private val item: SendItemEntity,
    private val bytes: ByteArray,
) : FlowCollector<UploadStatus> {

    override suspend fun emit(status: UploadStatus) {
        when (status) {
            is UploadStatus.Progress -> {
                if (status.totalBytesSend - lastWrittenProgress.element > 65_536L) {
                    // Each write stamps updatedAt with the wall-clock time of this event.
                    dao.updateUploadProgress(
                        itemId = item.itemId,
                        uploadedBytes = status.totalBytesSend,
                        updatedAt = System.currentTimeMillis(),
                    )
                    lastWrittenProgress.element = status.totalBytesSend
                }
            }
            is UploadStatus.Success -> {
                // uploadedBytes comes from the array here, not from the status object.
                dao.updateUploadProgress(
                    itemId = item.itemId,
                    uploadedBytes = bytes.size.toLong(),
                    updatedAt = System.currentTimeMillis(),
                )
            }
        }
    }
}
