/*
 * Records voice upload progress for one send item as UploadStatus events arrive, throttling the
 * DAO writes. The caller-owned LongRef keeps the last written byte count across emits. On Success,
 * the full size of the byte array is written as the final progress.
 */
package com.evmevik.app.util

import com.evmevik.app.data.local.SendItemDao
import com.evmevik.app.data.local.SendItemEntity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class UploadVoiceProgressCollector(
    private val lastWrittenProgress: Ref.LongRef,
    private val dao: SendItemDao,
    private val item: SendItemEntity,
    private val bytes: ByteArray
) : FlowCollector<io.github.jan.supabase.storage.UploadStatus> {
    override suspend fun emit(value: io.github.jan.supabase.storage.UploadStatus) {
        when (value) {
            is io.github.jan.supabase.storage.UploadStatus.Progress -> {
                val sent = value.totalBytesSend
                // For example, with 0 last written, a sent count of 70000 exceeds 65536 and is
                // written; a later 100000 differs by only 30000 and is skipped.
                if (sent - lastWrittenProgress.element > 64 * 1024L) {
                    dao.updateUploadProgress(item.itemId, sent, System.currentTimeMillis())
                    lastWrittenProgress.element = sent
                }
            }
            is io.github.jan.supabase.storage.UploadStatus.Success -> {
                dao.updateUploadProgress(item.itemId, bytes.size.toLong(), System.currentTimeMillis())
            }
        }
    }
}
