package com.evmevik.app.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.data.remote.SupabaseClient
import io.github.jan.supabase.storage.UploadStatus
import io.github.jan.supabase.storage.storage
import io.github.jan.supabase.storage.uploadAsFlow
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

class SendWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private suspend fun uploadVoiceItem(item: SendItemEntity, file: File) {
        val db = HalaDatabase.getInstance(applicationContext)
        val dao = db.sendItemDao()

        // An item that already has a remote URL was uploaded before; don't upload it again.
        if (item.remoteUrl != null) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_SKIP_REUPLOAD_ALREADY_HAS_URL itemId=${item.itemId}")
            return
        }

        val bytes = try {
            file.readBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An unreadable file won't improve on retry, so this fails permanently. Cancellation
            // is rethrown so a stopped worker isn't recorded as a send failure.
            throw PermanentSendException("Could not read voice note file", e)
        }

        // Each attempt uploads to a fresh path with a random 8-character suffix, so a retry never
        // reuses the path of an earlier attempt.
        val remotePath = "${item.itemId}_${UUID.randomUUID().toString().take(8)}.m4a"
        dao.updateState(
            item.itemId,
            SendItemState.UPLOADING,
            null, null, bytes.size.toLong(), null, null,
            item.durationMs, null, System.currentTimeMillis()
        )

        var lastUploadLogMs = -1L
        try {
            SupabaseClient.client.storage.from("chat_voices")
                .uploadAsFlow(path = remotePath, data = bytes)
                .collect { status ->
                    if (status is UploadStatus.Progress) {
                        val now = System.currentTimeMillis()
                        // Logs at most once every 2 seconds. lastUploadLogMs starts at -1, so the
                        // first progress event is always logged.
                        if (now - lastUploadLogMs >= 2000) {
                            lastUploadLogMs = now
                            // Reports -1 when the content length is unknown or zero, which also
                            // avoids dividing by zero. For example, 512 of 2048 bytes sent gives
                            // 25.
                            val pct = if (status.contentLength > 0) {
                                ((status.totalBytesSend * 100) / status.contentLength).toInt().coerceIn(0, 100)
                            } else -1
                            SyncDebugLog.log(applicationContext,
                                "SEND_WORKER_UPLOAD_PROGRESS itemId=${item.itemId} sent=${status.totalBytesSend} contentLength=${status.contentLength} percent=$pct"
                            )
                        }
                    }
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Network or storage errors may clear up, so they are marked transient for a retry.
            throw TransientSendException("Upload failed: ${e::class.simpleName}: ${e.message}", e)
        }

        // The URL is stored only after the upload flow finishes without error, which the remoteUrl
        // check above relies on.
        val remoteUrl = SupabaseClient.client.storage.from("chat_voices").publicUrl(remotePath)
        dao.updateState(
            item.itemId,
            SendItemState.UPLOADED,
            remoteUrl, null, bytes.size.toLong(), null, null,
            item.durationMs, null, System.currentTimeMillis()
        )
    }

}
