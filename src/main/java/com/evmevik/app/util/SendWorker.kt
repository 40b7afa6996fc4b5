package com.evmevik.app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evmevik.app.R
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.SendItemState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * WorkManager worker that handles background upload for one item in the send queue.
 *
 * Responsibilities:
 * - Upload the item according to its media type
 * - Finalize the message when type-specific completion criteria are met
 *
 * Transient and unclassified failures are retried until MAX_EXECUTION_ATTEMPTS is reached.
 * Permanent failures (including a missing or empty local file) mark the item FAILED without retry.
 */
class SendWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel("hala_sending", "Sending", NotificationManager.IMPORTANCE_MIN)
            // Channels exist from O onward. The channel is created only once, and minimum
            // importance keeps the ongoing notification quiet.
            if (nm.getNotificationChannel("hala_sending") == null) nm.createNotificationChannel(ch)
        }
        val notification = NotificationCompat.Builder(applicationContext, "hala_sending")
            .setContentTitle("Hala")
            .setContentText("Sending...")
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q onward, the foreground service type must be passed. Deriving the notification
            // id from the work id keeps separate work requests from sharing a notification.
            ForegroundInfo(id.hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id.hashCode(), notification)
        }
    }

    /** Maximum WorkManager execution attempts before a retriable failure becomes final. */
    private val MAX_EXECUTION_ATTEMPTS = 6

    override suspend fun doWork(): Result {
        // Without an itemId there is nothing to send, so the work fails without retry.
        val itemId = inputData.getString("itemId")
            ?: return Result.failure()

        val db = HalaDatabase.getInstance(applicationContext)
        val sendQueueDao = db.sendItemDao()
        val messageDao = db.messageDao()

        // A queue row that no longer exists fails the work without retry.
        val item = sendQueueDao.getById(itemId) ?: return Result.failure()

        // An UPLOADED item is not uploaded again. This run only checks whether the message can now
        // be finalized.
        if (item.state == SendItemState.UPLOADED) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_ALREADY_UPLOADED itemId=$itemId")
            val messageId = item.messageId
            val canFinalize = when (item.mediaType) {
                "text" -> true
                "audio" -> finalizeAudioIfReady(messageId)
                "video" -> finalizeVideoGroupIfReady(messageId)
                "voice" -> finalizeVoiceIfReady(messageId)
                "document" -> finalizeDocumentIfReady(messageId)
                "contact" -> true
                else -> finalizeGroupIfReady(messageId)
            }
            // A false finalize check returns retry so the check runs again later. This path
            // applies no attempt cap.
            return if (canFinalize) Result.success() else Result.retry()
        }

        // A cancelled item fails without changing its stored state.
        if (item.state == SendItemState.CANCELLED) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_ITEM_CANCELLED itemId=$itemId")
            return Result.failure()
        }

        val isTextOrContact =
            item.mediaType == "text" || item.mediaType == "contact"
        val file = if (!isTextOrContact) File(item.localFilePath) else null
        // Text and contact items carry no local file. For other types, a missing or zero-length
        // file fails at once, since retrying cannot bring the file back.
        if (!isTextOrContact && (file == null || !file.exists() || file.length() == 0L)) {
            val updatedAt = System.currentTimeMillis()
            sendQueueDao.updateState(
                id = itemId,
                state = SendItemState.FAILED,
                updatedAt = updatedAt,
                lastError = "Local file missing or empty"
            )
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_PERMANENT_FAILURE itemId=$itemId reason=file_missing path=${item.localFilePath}"
            )
            return Result.failure()
        }

        val updatedAtUploading = System.currentTimeMillis()
        // The state becomes UPLOADING before the session refresh and the upload, so it stays
        // UPLOADING if the process dies mid-upload.
        sendQueueDao.updateState(
            id = itemId,
            state = SendItemState.UPLOADING,
            updatedAt = updatedAtUploading,
            totalSizeBytes = item.sizeBytes,
            durationMs = item.durationMs
        )

        SyncDebugLog.log(
            applicationContext,
            "SEND_WORKER_STARTED itemId=$itemId mediaType=${item.mediaType} executionAttempt=${this.runAttemptCount}"
        )
        FirebaseCrashlytics.getInstance().log(
            "SEND_WORKER_STARTED itemId=$itemId mediaType=${item.mediaType} executionAttempt=${this.runAttemptCount}"
        )
        SyncDebugLog.log(
            applicationContext,
            "SEND_WORKER_TIMESTAMPS itemId=$itemId createdAt=${item.createdAt} updatedAt=${item.updatedAt} ageFromCreatedMs=${System.currentTimeMillis() - item.createdAt}"
        )

        // The refresh result is only logged. The upload runs even when the refresh did not
        // succeed.
        val sessionOk = SessionRecovery.refreshIfPossible(applicationContext, "send_worker")
        SyncDebugLog.log(applicationContext, "SEND_WORKER_SESSION_REFRESHED itemId=$itemId succeeded=$sessionOk")

        try {
            // file is non-null for these types because the check above returns early when it is
            // absent.
            when (item.mediaType) {
                "text" -> uploadTextItem(item)
                "contact" -> uploadContactItem(item)
                "audio" -> uploadAudioItem(item, file!!)
                "image" -> uploadImageItem(item, file!!)
                "video" -> uploadVideoItem(item, file!!)
                "voice" -> uploadVoiceItem(item, file!!)
                "document" -> uploadDocumentItem(item, file!!)
                else -> throw PermanentSendException("Unsupported mediaType for SendWorker: ${item.mediaType}")
            }

            SyncDebugLog.log(applicationContext, "SEND_WORKER_ITEM_UPLOADED itemId=$itemId")
            val messageId = item.messageId
            val shouldFinalize = when (item.mediaType) {
                "text" -> true
                "audio" -> finalizeAudioIfReady(messageId)
                "video" -> finalizeVideoGroupIfReady(messageId)
                "voice" -> finalizeVoiceIfReady(messageId)
                "document" -> finalizeDocumentIfReady(messageId)
                "contact" -> true
                else -> finalizeGroupIfReady(messageId)
            }
            // Same finalize rules as the UPLOADED path. A false result retries the whole worker,
            // not the upload alone.
            return if (shouldFinalize) Result.success() else Result.retry()
        } catch (e: CancellationException) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_CANCELLED_MID_EXECUTION itemId=$itemId")
            // Rethrown so WorkManager sees the stop instead of a result. This catch must stay
            // ahead of the generic Exception catch, which would otherwise swallow cancellation and
            // count it as a retry.
            throw e
        } catch (e: TransientSendException) {
            val updatedAt = System.currentTimeMillis()
            // The stored retry count grows on every transient failure, separately from
            // WorkManager's runAttemptCount.
            sendQueueDao.incrementRetryCount(itemId, updatedAt)
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_TRANSIENT_FAILURE itemId=$itemId executionAttempt=${this.runAttemptCount} message=${e.message}"
            )
            // runAttemptCount is 0 on the first run. With a cap of 6, runs with counts 0 to 5
            // return retry, and the run with count 6 (the seventh execution) marks the item
            // FAILED.
            if (this.runAttemptCount < MAX_EXECUTION_ATTEMPTS) {
                return Result.retry()
            }
            val now = System.currentTimeMillis()
            sendQueueDao.updateState(
                id = itemId,
                state = SendItemState.FAILED,
                updatedAt = now,
                lastError = e.message
            )
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("send_item_id", itemId)
            crashlytics.setCustomKey("send_media_type", item.mediaType)
            crashlytics.setCustomKey("send_execution_attempt", this.runAttemptCount)
            crashlytics.recordException(e)
            // Unblocking the chat is launched on its own scope, so the failure result returns
            // without waiting for it. A missing message skips the unblock.
            val chatId = messageDao.getMessageById(item.messageId)?.chatId
            if (chatId != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    SendQueueManager.unblockChatAfterFailure(applicationContext, chatId, itemId)
                }
            }
            return Result.failure()
        } catch (e: PermanentSendException) {
            val now = System.currentTimeMillis()
            sendQueueDao.updateState(
                id = itemId,
                state = SendItemState.FAILED,
                updatedAt = now,
                lastError = e.message
            )
            SyncDebugLog.log(applicationContext, "SEND_WORKER_PERMANENT_FAILURE itemId=$itemId message=${e.message}")
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("send_item_id", itemId)
            crashlytics.setCustomKey("send_media_type", item.mediaType)
            crashlytics.recordException(e)
            val chatId = messageDao.getMessageById(item.messageId)?.chatId
            if (chatId != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    SendQueueManager.unblockChatAfterFailure(applicationContext, chatId, itemId)
                }
            }
            return Result.failure()
        } catch (e: Exception) {
            val updatedAt = System.currentTimeMillis()
            sendQueueDao.incrementRetryCount(itemId, updatedAt)
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_UNCLASSIFIED_EXCEPTION itemId=$itemId type=${e::class.simpleName} message=${e.message}"
            )
            // Unclassified exceptions follow the same attempt cap as transient ones. lastError
            // then keeps the exception class name.
            if (this.runAttemptCount < MAX_EXECUTION_ATTEMPTS) {
                return Result.retry()
            }
            val now = System.currentTimeMillis()
            sendQueueDao.updateState(
                id = itemId,
                state = SendItemState.FAILED,
                updatedAt = now,
                lastError = "${e::class.simpleName}: ${e.message}"
            )
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("send_item_id", itemId)
            crashlytics.setCustomKey("send_media_type", item.mediaType)
            crashlytics.setCustomKey("send_execution_attempt", this.runAttemptCount)
            crashlytics.recordException(e)
            val chatId = messageDao.getMessageById(item.messageId)?.chatId
            if (chatId != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    SendQueueManager.unblockChatAfterFailure(applicationContext, chatId, itemId)
                }
            }
            return Result.failure()
        }
    }

}
