package com.evmevik.app.util

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.PhotoSendItemDao
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.ChatRepository
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.File

class SendWorker(
    private val appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    // ── Crash logger ──────────────────────────────────────────────────────────

    private fun crashLog(stage: String, error: Throwable? = null, messageId: String? = null) {
        val msg = buildString {
            append("SEND_WORKER_CRASH")
            append(" stage=$stage")
            if (messageId != null) append(" msgId=$messageId")
            // Error messages are cut to 200 characters to keep each log line bounded.
            if (error != null) append(" error=${error.javaClass.simpleName}: ${error.message?.take(200)}")
        }
        SyncDebugLog.log(appContext, msg)
        android.util.Log.e("SendWorker", msg)
    }

    // ── Photos helpers ────────────────────────────────────────────────────────

    private suspend fun finalizePhotosGroupIfReady(messageId: String): Boolean {
        val db = HalaDatabase.getInstance(appContext)
        val photoDao = db.sendItemDao()

        // A group still uploading is not a failure, so this returns true without writing anything.
        // False is kept for remote writes that must be retried.
        if (photoDao.countNotUploaded(messageId) > 0) return true

        val items = photoDao.getItemsForMessage(messageId)
        if (items.isEmpty()) return true

        val messageDao = db.messageDao()
        val pendingMsg = messageDao.getMessageById(messageId) ?: return true
        // A cleared pending flag means an earlier run already finalized this group. Returning true
        // here lets a repeated run end without inserting remote rows twice.
        if (!pendingMsg.isPending) {
            SyncDebugLog.log(appContext, "SEND_WORKER_PHOTOS_FINALIZE_ALREADY_DONE messageId=$messageId")
            return true
        }

        // The parent `messages` row is written before any `message_photos` rows. If it fails, the
        // local message stays pending and the next run starts again from this step.
        val insertedForWorker = ChatRepository.insertMessage(
            appContext = appContext,
            messageId = messageId,
            chatId = pendingMsg.chatId,
            senderId = pendingMsg.senderId,
            type = "photos",
            text = null,
            status = "sent",
            photoUrlsCount = items.size,
        ).isSuccess
        if (!insertedForWorker) {
            SyncDebugLog.log(appContext, "SEND_WORKER_PHOTOS_FINALIZE_MESSAGES_INSERT_FAILED messageId=$messageId")
            return false
        }

        val remoteItems = items.filter { !it.remoteUrl.isNullOrBlank() }
        val batchInsertOk = if (remoteItems.isEmpty()) {
            true
        } else {
            runCatching {
                SupabaseClient.client
                    .from("message_photos")
                    .insert(remoteItems.map { item ->
                        NewPhotoRowForWorker(
                            messageId = messageId,
                            url = item.remoteUrl!!,
                            position = item.index,
                            width = item.width,
                            height = item.height,
                            blurhash = item.blurhash,
                        )
                    })
            }.isSuccess
        }
        if (!batchInsertOk) {
            SyncDebugLog.log(appContext, "SEND_WORKER_PHOTOS_FINALIZE_BATCH_INSERT_FAILED messageId=$messageId")
            return false
        }

        // Each uploaded position is queried on its own. `all` stops at the first query that
        // throws.
        val rowsConfirmed = remoteItems.all { item ->
            runCatching {
                SupabaseClient.client
                    .from("message_photos")
                    .select {
                        filter {
                            eq("message_id", messageId)
                            eq("position", item.index)
                        }
                    }
            }.isSuccess
        }
        if (!rowsConfirmed) {
            SyncDebugLog.log(appContext, "SEND_WORKER_PHOTOS_FINALIZE_ROW_UNCONFIRMED messageId=$messageId")
            return false
        }

        val urls = items.joinToString(",") { it.localFilePath.toString() }
        // The local row leaves pending only after every remote write succeeded. Later runs then
        // exit at the pending check above.
        messageDao.upsertMessage(
            pendingMsg.copy(
                remoteUrl = items.firstOrNull(),
                photoUrls = urls,
                photoUrlsCount = items.size,
                isPending = false,
            )
        )

        // The message is marked resolved only after the local row is committed.
        SendRetryRegistry.markResolved(messageId)
        SyncDebugLog.log(appContext, "SEND_WORKER_PHOTOS_FINALIZED messageId=$messageId itemCount=${items.size}")
        return true
    }

    private suspend fun uploadPendingPhotoItems(
        messageId: String,
        senderId: String,
        senderName: String,
        chatId: String,
        targetUserId: String,
        structuredReplyTo: kotlinx.serialization.json.JsonElement?,
        isForwarded: Boolean,
        forwardedFromName: String?,
    ): Boolean {
        val db = HalaDatabase.getInstance(appContext)
        val photoDao = db.sendItemDao()
        val items = photoDao.getItemsForMessage(messageId)
        // There is nothing to upload when the group is empty or every item already has a remote
        // URL.
        if (items.isEmpty() || items.all { !it.remoteUrl.isNullOrBlank() }) return true

        val totalItems = items.size

        // The upload waits for the coordinator to allow it. Returning false defers the whole group
        // to a later run.
        if (!DatabaseApplyCoordinator.awaitSafeToUpload(appContext,"SEND_WORKER_PHOTOS uploadPending messageId=$messageId")) return false

        for (item in items) {
            if (!item.remoteUrl.isNullOrBlank()) continue

            // The attempt is counted before the upload starts, so an interrupted upload still
            // raises the item's counter.
            incrementPhotoItemAttempts(photoDao, item)

            val uploadPath = withbackoff(
                appContext = appContext,
                tag = "SEND_WORKER_PHOTOS messageId=$messageId page=${item.index}",
                operation = {
                    try {
                        // Exceptions are logged and turned into null, so `withbackoff` gets a null
                        // result instead of a thrown error.
                        MediaUploader.uploadImageCompressed(
                            context = appContext,
                            localPath = item.localFilePath,
                            matchId = chatId,
                            messageId = "${messageId}_${item.index}",
                            senderId = senderId,
                        )
                    } catch (e: Throwable) {
                        crashLog("PHOTOS_ITEM_UPLOAD_EXCEPTION", e, messageId)
                        null
                    }
                },
            )

            // The loop stops at the first failed item. Items already marked uploaded keep their
            // remote URL and are skipped by the check at the top of the loop on the next run.
            if (uploadPath == null) {
                crashLog("PHOTOS_ITEM_UPLOAD_FAILED messageId=$messageId page=${item.index}")
                return false
            }

            photoDao.markUploaded(
                messageId = messageId,
                index = item.index,
                remote = uploadPath.remoteUrl,
                blurhash = item.blurhash ?: uploadPath.blurhash,
                storagePath = uploadPath.storagePath,
            )

            // The count comes from the database, so it includes items uploaded in earlier runs.
            // For example, 3 earlier items plus this one gives 4 of totalItems.
            val doneRows = photoDao.countUploaded(messageId)
            ChatRepository.markSendProgress(
                appContext = appContext,
                messageId = messageId,
                uploadedItems = doneRows,
                failedItems = 0,
                totalItems = totalItems,
                stage = "uploading",
                error = null,
            )
            WhatsAppMediaNotifier.showPhotosProgress(
                appContext = appContext,
                targetUserId = targetUserId,
                messageId = messageId,
                senderName = senderName,
                doneRows = doneRows,
                totalRows = totalItems,
            )
        }
        return true
    }

    private suspend fun incrementPhotoItemAttempts(photoDao: PhotoSendItemDao, item: com.evmevik.app.data.local.PhotoSendItemEntity) {
        val db = HalaDatabase.getInstance(appContext)
        // The attempt increment runs inside a Room transaction.
        db.withTransaction {
            photoDao.incrementItemAttempts(
                messageId = item.messageId,
                index = item.index,
                error = null,
                stage = "uploading",
                nowMs = System.currentTimeMillis(),
            )
        }
    }

}

/**
 * Only `messageId` is renamed to its column name. The other properties are serialized under their
 * own names.
 */
@Serializable
internal data class NewPhotoRowForWorker(
    @SerialName("message_id") val messageId: String,
    val url: String,
    val position: Int,
    val width: Int?,
    val height: Int?,
    val blurhash: String?,
)
