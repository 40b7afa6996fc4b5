/*
 * Runs one queued outgoing send item in the background under WorkManager. It reads the item from
 * the local Room database, then either uploads its file to storage or hands text and contact items
 * to performTextSend or performContactSend, and records the outcome on the item row. Once no item
 * of the message is left un-uploaded, it tries to publish the whole message to the server. doWork
 * is the entry point: the upload methods move an item to UPLOADED with a public storage URL, and
 * the finalize methods read those stored URLs, insert the server rows and switch the local message
 * out of its pending state. The steps share state only through database rows and remote tables, so
 * a rerun picks up from whatever the previous run stored.
 */
package com.evmevik.app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.room.withTransaction
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evmevik.app.R
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.PhotoSendItemDao
import com.evmevik.app.data.local.SendItemState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.net.Uri
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.data.remote.db.MediaRepository
import com.evmevik.app.data.remote.db.UploadedImageInfo
import com.evmevik.app.data.remote.db.uploadImage
import io.github.jan.supabase.exceptions.UnknownRestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.storage.UploadStatus
import io.github.jan.supabase.storage.storage
import io.github.jan.supabase.storage.uploadAsFlow
import java.util.UUID
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
    private val appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Supplies the notification WorkManager shows when this work runs in the foreground. The
     * notification id is the hash of this work request's id, so send workers running at the same
     * time get separate notifications instead of replacing one another.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel("hala_sending", "Sending", NotificationManager.IMPORTANCE_MIN)
            // The channel object is built on every call but registered only when no channel with
            // this id exists yet.
            if (nm.getNotificationChannel("hala_sending") == null) nm.createNotificationChannel(ch)
        }
        // Minimum priority keeps the notification unobtrusive, and setOngoing keeps the user from
        // swiping it away while the work runs.
        val notification = NotificationCompat.Builder(applicationContext, "hala_sending")
            .setContentTitle("Hala")
            .setContentText("Sending...")
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        // From Android Q the three-argument constructor declares the dataSync foreground service
        // type; earlier releases use the form without a type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(id.hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id.hashCode(), notification)
        }
    }

    /** Maximum WorkManager execution attempts before a retriable failure becomes final. */
    private val MAX_EXECUTION_ATTEMPTS = 6

    /**
     * Drives one item through its states and maps the outcome to a WorkManager Result. The order
     * is: load the item, short-circuit UPLOADED and CANCELLED items, fail for good when a media
     * file is missing, mark the item UPLOADING, refresh the session, upload by mediaType, and run
     * the matching finalize check. A finalize check that returns false yields Result.retry(), so
     * publishing a message is retried even after its upload succeeded.
     */
    override suspend fun doWork(): Result {
        // Without an itemId in the input data there is nothing to look up, so the work fails at
        // once and no row is touched.
        val itemId = inputData.getString("itemId")
            ?: return Result.failure()

        val db = HalaDatabase.getInstance(applicationContext)
        val sendQueueDao = db.sendItemDao()
        val messageDao = db.messageDao()

        // An id with no matching row ends the work as failed; nothing is written or logged.
        val item = sendQueueDao.getById(itemId) ?: return Result.failure()

        // An item already UPLOADED by an earlier run is not uploaded again; only the finalize step
        // is repeated. This is how a Result.retry() returned after a failed finalization makes
        // progress on the next run.
        if (item.state == SendItemState.UPLOADED) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_ALREADY_UPLOADED itemId=$itemId")
            val messageId = item.messageId
            // Same mediaType-to-finalizer mapping as after a fresh upload. Text and contact items
            // need nothing more, and every type not listed, including "image", goes to
            // finalizeGroupIfReady. Each finalizer returns true while other items of the message
            // are still not uploaded, so only a run that sees the count at zero does the
            // publishing.
            val canFinalize = when (item.mediaType) {
                "text" -> true
                "audio" -> finalizeAudioIfReady(messageId)
                "video" -> finalizeVideoGroupIfReady(messageId)
                "voice" -> finalizeVoiceIfReady(messageId)
                "document" -> finalizeDocumentIfReady(messageId)
                "contact" -> true
                else -> finalizeGroupIfReady(messageId)
            }
            return if (canFinalize) Result.success() else Result.retry()
        }

        // A cancelled item is ended as a failure without changing its state or touching its file.
        if (item.state == SendItemState.CANCELLED) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_ITEM_CANCELLED itemId=$itemId")
            return Result.failure()
        }

        // Text and contact items carry no local file; every other type needs a non-empty file at
        // localFilePath.
        val isTextOrContact =
            item.mediaType == "text" || item.mediaType == "contact"
        val file = if (!isTextOrContact) File(item.localFilePath) else null
        // A missing or zero-length file fails on every retry alike, so the item goes straight to
        // FAILED. The retry count is not raised and no retry action is registered, unlike the
        // exhausted-retry paths below.
        if (!isTextOrContact && (file == null || !file.exists() || file.length() == 0L)) {
            val updatedAt = System.currentTimeMillis()
            sendQueueDao.updateState(
                itemId = itemId,
                state = SendItemState.FAILED,
                updatedAt = updatedAt,
                lastError = "Local file missing or empty"
            )
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_PERMANENT_FAILURE itemId=$itemId reason=file_missing path=${item.localFilePath}"
            )
            // Like the other permanent failures, this releases the chat's queue for the items behind it.
            val chatId = messageDao.getMessageById(item.messageId)?.chatId
            // The unblock runs in a new IO-dispatcher scope that is not tied to this worker, so
            // doWork returns Result.failure() without waiting for it. If the local message row is
            // gone there is no chat id, and nothing is unblocked.
            if (chatId != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    SendQueueManager.unblockChatAfterFailure(applicationContext, chatId, itemId)
                }
            }
            return Result.failure()
        }

        val updatedAtUploading = System.currentTimeMillis()
        // Marks the item UPLOADING before any network work, passing its stored size and duration
        // back in. If the process dies during the upload, the row is left in UPLOADING.
        sendQueueDao.updateState(
            itemId = itemId,
            state = SendItemState.UPLOADING,
            updatedAt = updatedAtUploading,
            sizeBytes = item.sizeBytes,
            durationMs = item.durationMs
        )

        // runAttemptCount is WorkManager's count of earlier runs of this work request, starting at
        // 0. It is logged on each start so reruns can be told apart in both logs.
        SyncDebugLog.log(
            applicationContext,
            "SEND_WORKER_STARTED itemId=$itemId mediaType=${item.mediaType} executionAttempt=${this.runAttemptCount}"
        )
        FirebaseCrashlytics.getInstance().log(
            "SEND_WORKER_STARTED itemId=$itemId mediaType=${item.mediaType} executionAttempt=${this.runAttemptCount}"
        )
        // ageFromCreatedMs is the time since the item was created, so it includes every earlier
        // attempt and backoff wait.
        SyncDebugLog.log(
            applicationContext,
            "SEND_WORKER_TIMESTAMPS itemId=$itemId createdAt=${item.createdAt} updatedAt=${item.updatedAt} ageFromCreatedMs=${System.currentTimeMillis() - item.createdAt}"
        )

        // The refresh result is only logged. The upload runs whether or not the session could be
        // refreshed, and any error that follows is handled by the catch blocks below like any
        // other upload error.
        val sessionOk = SessionRecovery.refreshIfPossible(applicationContext, "send_worker")
        SyncDebugLog.log(applicationContext, "SEND_WORKER_SESSION_REFRESHED itemId=$itemId succeeded=$sessionOk")

        try {
            // file!! holds for every media type reaching this point, because the check above
            // already returned for each non-text, non-contact item whose file was missing or
            // empty. An unknown mediaType throws PermanentSendException, so it is marked FAILED
            // instead of retried.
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
            // Publishing happens right after a successful upload when this was the last
            // outstanding item of its message; otherwise the finalizer returns true and this work
            // simply succeeds.
            val shouldFinalize = when (item.mediaType) {
                "text" -> true
                "audio" -> finalizeAudioIfReady(messageId)
                "video" -> finalizeVideoGroupIfReady(messageId)
                "voice" -> finalizeVoiceIfReady(messageId)
                "document" -> finalizeDocumentIfReady(messageId)
                "contact" -> true
                else -> finalizeGroupIfReady(messageId)
            }
            // A false from the finalizer leaves the item UPLOADED and asks WorkManager to run
            // again; that run takes the UPLOADED branch at the top and repeats only the
            // finalization.
            return if (shouldFinalize) Result.success() else Result.retry()
        } catch (e: CancellationException) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_CANCELLED_MID_EXECUTION itemId=$itemId")
            throw e
        } catch (e: TransientSendException) {
            val updatedAt = System.currentTimeMillis()
            // The stored retry count is raised on every transient failure, including the ones that
            // still end in Result.retry().
            sendQueueDao.incrementRetryCount(itemId, updatedAt)
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_TRANSIENT_FAILURE itemId=$itemId executionAttempt=${this.runAttemptCount} message=${e.message}"
            )
            // runAttemptCount starts at 0, so runs counted 0 to 5 return Result.retry(), and the
            // run counted 6 (the seventh execution) marks the item FAILED.
            if (this.runAttemptCount < MAX_EXECUTION_ATTEMPTS) {
                return Result.retry()
            }
            val now = System.currentTimeMillis()
            // Once past the limit, the item becomes FAILED with the exception message as lastError
            // and is reported to Crashlytics with custom keys for item, media type and attempt.
            sendQueueDao.updateState(
                itemId = itemId,
                state = SendItemState.FAILED,
                updatedAt = now,
                lastError = e.message
            )
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("send_item_id", itemId)
            crashlytics.setCustomKey("send_media_type", item.mediaType)
            crashlytics.setCustomKey("send_execution_attempt", this.runAttemptCount)
            crashlytics.recordException(e)
            // Registering lets retryAll queue the message's failed items again later. Meanwhile
            // the chat's queue is released below so later items are not held behind this one.
            registerRetry(item, e.message)
            val chatId = messageDao.getMessageById(item.messageId)?.chatId
            if (chatId != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    SendQueueManager.unblockChatAfterFailure(applicationContext, chatId, itemId)
                }
            }
            return Result.failure()
        } catch (e: PermanentSendException) {
            // A permanent failure skips the attempt limit: the retry count is not raised and no
            // retry action is registered. The item goes to FAILED on the first occurrence and the
            // chat is unblocked.
            val now = System.currentTimeMillis()
            sendQueueDao.updateState(
                itemId = itemId,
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
            // Any other exception is handled like a transient one, with the same attempt limit.
            // When it becomes final, its lastError is prefixed with the exception's simple class
            // name, as in "IOException: timeout".
            val updatedAt = System.currentTimeMillis()
            sendQueueDao.incrementRetryCount(itemId, updatedAt)
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_UNCLASSIFIED_EXCEPTION itemId=$itemId type=${e::class.simpleName} message=${e.message}"
            )
            if (this.runAttemptCount < MAX_EXECUTION_ATTEMPTS) {
                return Result.retry()
            }
            val now = System.currentTimeMillis()
            sendQueueDao.updateState(
                itemId = itemId,
                state = SendItemState.FAILED,
                updatedAt = now,
                lastError = "${e::class.simpleName}: ${e.message}"
            )
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("send_item_id", itemId)
            crashlytics.setCustomKey("send_media_type", item.mediaType)
            crashlytics.setCustomKey("send_execution_attempt", this.runAttemptCount)
            crashlytics.recordException(e)
            registerRetry(item, e.message)
            val chatId = messageDao.getMessageById(item.messageId)?.chatId
            if (chatId != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    SendQueueManager.unblockChatAfterFailure(applicationContext, chatId, itemId)
                }
            }
            return Result.failure()
        }
    }

    /**
     * Lists a message whose send gave up after its retries in SendRetryRegistry, with an action
     * that queues its failed items again (run by retryAll when the network returns).
     */
    private fun registerRetry(item: SendItemEntity, reason: String?) {
        // The action captures only the messageId. When it runs, it reads the message's items
        // afresh and retries just those in state FAILED at that moment, so items that have since
        // succeeded are left alone. It runs on SendManager.scope, outside this worker's lifetime.
        SendRetryRegistry.registerRetryAction(item.messageId) {
            SendManager.scope.launch {
                HalaDatabase.getInstance(applicationContext).sendItemDao().getItemsForMessage(item.messageId)
                    .filter { it.state == SendItemState.FAILED }
                    .forEach { SendQueueManager.retrySendItem(applicationContext, it.itemId) }
            }
        }
        // A null reason is stored as "unknown".
        SendRetryRegistry.markFailed(item.messageId, reason ?: "unknown", applicationContext)
    }

/**
 * SendWorker — background queue processor for outgoing send items.
 *
 * FLOW per item:
 *   TEXT     → performTextSend
 *   CONTACT  → performContactSend
 *   DOCUMENT → upload to Storage (state=UPLOADING) → store public URL (state=UPLOADED)
 *   AUDIO    → upload to Storage (state=UPLOADING) → store public URL (state=UPLOADED)
 *
 * Documents/audio skip re-upload if remoteUrl is already set.
 */
    private suspend fun uploadTextItem(item: SendItemEntity) {
        // Text sending is handed off as a whole. Any exception it throws is sorted by doWork's
        // catch blocks, and doWork treats text as finished once this call returns.
        performTextSend(applicationContext, item)
    }

    private suspend fun uploadContactItem(item: SendItemEntity) {
        // As with text, the contact item needs no file, and doWork runs no finalize step for it
        // after this call.
        performContactSend(applicationContext, item)
    }

    // ──────────────────────────────────────────────────────────────────
    // Document upload
    // ──────────────────────────────────────────────────────────────────
    private suspend fun uploadDocumentItem(item: SendItemEntity, file: File) {
        // Reads the whole document into memory, uploads it to the chat_documents bucket under a
        // fresh key, and stores the public URL with state UPLOADED. Errors reading the file are
        // permanent; errors during the upload are transient.
        val appCtx = applicationContext
        val db = HalaDatabase.getInstance(appCtx)
        val dao = db.sendItemDao()

        // Skip re-upload if URL already exists
        if (item.remoteUrl != null) {
            SyncDebugLog.log(appCtx, "SEND_WORKER_SKIP_REUPLOAD_ALREADY_HAS_URL itemId=${item.itemId}")
            // Returning early leaves doWork to run finalizeDocumentIfReady with the URL stored by
            // the earlier run.
            return
        }

        // readBytes loads the full file. Cancellation is rethrown first because it is also an
        // Exception; any other read error becomes a PermanentSendException, so the item fails
        // without retry.
        val bytes = try {
            file.readBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw PermanentSendException("Could not read document file", e)
        }

        val originalName = item.fileName ?: "document"
        // The extension is taken from the stored file name: "report.pdf" gives "pdf", while a name
        // without a dot, including the "document" default, gives "bin".
        val ext = originalName.substringAfterLast('.', "bin")
        // The key is the item id, an underscore, the first 8 characters of a random UUID and the
        // extension, so each upload attempt writes to a new object name.
        val fileKey = "${item.itemId}_${UUID.randomUUID().toString().take(8)}.$ext"

        // Stores the actual byte count before uploading; the state stays UPLOADING.
        dao.updateState(
            itemId = item.itemId,
            state = SendItemState.UPLOADING,
            sizeBytes = bytes.size.toLong(),
            updatedAt = System.currentTimeMillis()
        )

        // Starting at -1 means the first progress write happens once progress reaches 4 percent
        // (-1 + 5).
        var lastPct = -1L

        try {
            SupabaseClient.client.storage.from("chat_documents").uploadAsFlow(fileKey, bytes)
                .collect { status ->
                    if (status is UploadStatus.Progress && status.contentLength > 0) {
                        // Whole percent of bytes sent: 30 000 of 200 000 bytes gives 15. Events
                        // with a zero or unknown contentLength are skipped, which also avoids
                        // dividing by zero.
                        val pct = status.totalBytesSend * 100 / status.contentLength
                        // Writes at most about once every 5 percent: after a write at 4, the next
                        // needs 9 or more. The write only refreshes updatedAt with the same state
                        // and size. A failure of that write is ignored so it cannot abort the
                        // upload.
                        if (pct >= lastPct + 5) {
                            lastPct = pct
                            try {
                                dao.updateState(
                                    itemId = item.itemId,
                                    state = SendItemState.UPLOADING,
                                    sizeBytes = bytes.size.toLong(),
                                    updatedAt = System.currentTimeMillis()
                                )
                            } catch (_: Exception) {}
                        }
                    }
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: UnknownRestException) {
            // A storage error saying the object already exists is treated as an upload that
            // already happened, and the public URL is built as usual. Every other REST error or
            // exception becomes transient.
            if ((e.message ?: "").contains("already exists", ignoreCase = true)) {
                // collision, fall through to URL build
            } else {
                throw TransientSendException("Upload failed: ${e::class.simpleName}: ${e.message}", e)
            }
        } catch (e: Exception) {
            throw TransientSendException("Upload failed: ${e::class.simpleName}: ${e.message}", e)
        }

        val publicUrl = SupabaseClient.client.storage
            .from("chat_documents").publicUrl(fileKey)

        // Save remote URL. Once it is set, a re-run skips the upload step.
        dao.updateState(
            itemId = item.itemId,
            state = SendItemState.UPLOADED,
            remoteUrl = publicUrl,
            sizeBytes = bytes.size.toLong(),
            updatedAt = System.currentTimeMillis()
        )
    }

    // ──────────────────────────────────────────────────────────────────
    // Audio upload
    // ──────────────────────────────────────────────────────────────────
    private suspend fun uploadAudioItem(item: SendItemEntity, file: File) {
        // Same flow as uploadDocumentItem, using the chat_audio bucket and carrying durationMs on
        // every state write. Unlike documents, an "already exists" error gets no special handling
        // and becomes a TransientSendException.
        val appCtx = applicationContext
        val db = HalaDatabase.getInstance(appCtx)
        val dao = db.sendItemDao()

        if (item.remoteUrl != null) {
            SyncDebugLog.log(appCtx, "SEND_WORKER_SKIP_REUPLOAD_ALREADY_HAS_URL itemId=${item.itemId}")
            return
        }

        val bytes = try {
            file.readBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw PermanentSendException("Could not read audio file", e)
        }

        val originalName = item.fileName ?: "audio"
        // A name without a dot, including the "audio" default, gives a key ending in ".mp3".
        val ext = originalName.substringAfterLast('.', "mp3")
        val fileKey = "${item.itemId}_${UUID.randomUUID().toString().take(8)}.$ext"

        dao.updateState(
            itemId = item.itemId,
            state = SendItemState.UPLOADING,
            sizeBytes = bytes.size.toLong(),
            durationMs = item.durationMs,
            updatedAt = System.currentTimeMillis()
        )

        var lastPct = -1L

        try {
            SupabaseClient.client.storage.from("chat_audio").uploadAsFlow(fileKey, bytes)
                .collect { status ->
                    if (status is UploadStatus.Progress && status.contentLength > 0) {
                        val pct = status.totalBytesSend * 100 / status.contentLength
                        // Throttled like the document upload: the first write at 4 percent, then
                        // one for each further 5 percent.
                        if (pct >= lastPct + 5) {
                            lastPct = pct
                            try {
                                dao.updateState(
                                    itemId = item.itemId,
                                    state = SendItemState.UPLOADING,
                                    sizeBytes = bytes.size.toLong(),
                                    durationMs = item.durationMs,
                                    updatedAt = System.currentTimeMillis()
                                )
                            } catch (_: Exception) {}
                        }
                    }
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw TransientSendException("Upload failed: ${e::class.simpleName}: ${e.message}", e)
        }

        val publicUrl = SupabaseClient.client.storage
            .from("chat_audio").publicUrl(fileKey)

        // Same pattern as documents: store the URL with state=UPLOADED.
        dao.updateState(
            itemId = item.itemId,
            state = SendItemState.UPLOADED,
            remoteUrl = publicUrl,
            sizeBytes = bytes.size.toLong(),
            durationMs = item.durationMs,
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Publishes a pending audio message once all of its send items are uploaded:
     * inserts the message row and its audio row on the server, then stores the
     * finalised message locally. Returns false when finalisation has to be retried.
     */
    private suspend fun finalizeAudioIfReady(messageId: String): Boolean {
        val sendItemDao = HalaDatabase.getInstance(applicationContext).sendItemDao()
        // While any item of the message is still counted as not uploaded, this run succeeds
        // without publishing. The worker that finds the count at zero carries on.
        val notUploaded = sendItemDao.countNotUploaded(messageId)
        if (notUploaded > 0) {
            return true
        }

        val items = sendItemDao.getItemsForMessage(messageId)
        // Only the first item's URL and metadata go into the rows below. If there are no items, or
        // no local message, there is nothing to publish, and that is reported as done.
        val item = items.firstOrNull() ?: return true

        val messageDao = HalaDatabase.getInstance(applicationContext).messageDao()
        val message = messageDao.getMessageById(messageId) ?: return true
        // A message that is no longer pending was finalized by an earlier run, so no insert is
        // attempted again.
        if (!message.isPending) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_AUDIO_ALREADY_FINALIZED messageId=$messageId")
            return true
        }

        // The chat id written to the server and to the local copy comes from this call. If it
        // throws, nothing is inserted, and the false return leads doWork to retry.
        val finalChatId = try {
            ChatRepository.resolveProvisionalChatIfNeeded(applicationContext, message.chatId)
        } catch (e: Exception) {
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_AUDIO_CHAT_RESOLVE_FAILED messageId=$messageId error=${e.message}"
            )
            return false
        }

        // With no stored URL the item cannot be published yet; false makes doWork retry.
        val remoteUrl = item.remoteUrl ?: return false
        // Whole seconds rounded down, with a floor of 1: 450 ms gives 1 and 61 500 ms gives 61. A
        // null duration stays null.
        val durationSec = item.durationMs?.let { maxOf(1, (it / 1000L).toInt()) }

        // If the insert fails, the row may still exist on the server from an earlier attempt.
        val messageInserted = try {
            SupabaseClient.client.from("messages").insert(
                FinalizeAudioMessageInsert(
                    messageId,
                    finalChatId,
                    message.senderId,
                    "audio",
                    "sent",
                    message.text
                )
            )
            true
        } catch (e: Exception) {
            // After a failed insert, a row with this id on the server means an earlier run got
            // through, so the step counts as done. If the lookup itself fails, the insert is
            // treated as failed.
            val rowExists = try {
                SupabaseClient.client.from("messages")
                    .select { filter { eq("id", messageId) } }
                    .decodeList<MessageRowExistsCheck>()
                    .firstOrNull() != null
            } catch (_: Exception) {
                false
            }
            if (!rowExists) {
                SyncDebugLog.log(
                    applicationContext,
                    "SEND_WORKER_FINALIZE_AUDIO_MESSAGES_INSERT_FAILED messageId=$messageId error=${e.message}"
                )
            }
            rowExists
        }
        if (!messageInserted) {
            return false
        }

        val audioRowConfirmed = try {
            // The message_audio row is inserted only after the messages row is confirmed. A
            // missing name defaults to "audio", a missing size to 0, and a missing MIME type to
            // "audio/mpeg".
            SupabaseClient.client.from("message_audio").insert(
                NewAudioRowInsertForWorker(
                    messageId,
                    remoteUrl,
                    item.fileName ?: "audio",
                    item.sizeBytes ?: 0L,
                    durationSec,
                    item.mimeType ?: "audio/mpeg"
                )
            )
            true
        } catch (e: Exception) {
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_AUDIO_ROW_INSERT_EXCEPTION messageId=$messageId type=${e::class.simpleName} message=${e.message}"
            )
            // As with the message row, a failed insert is accepted when a message_audio row for
            // this message id already exists.
            try {
                SupabaseClient.client.from("message_audio")
                    .select { filter { eq("message_id", messageId) } }
                    .decodeList<RowExistsCheck>()
                    .firstOrNull() != null
            } catch (_: Exception) {
                false
            }
        }
        if (!audioRowConfirmed) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_FINALIZE_AUDIO_ROW_UNCONFIRMED messageId=$messageId")
            return false
        }

        val localUri = Uri.fromFile(File(item.localFilePath)).toString()
        messageDao.upsertMessage(
            message.copy(
                chatId = finalChatId,
                isPending = false,
                audioFileName = item.fileName,
                audioUrl = remoteUrl,
                audioDurationSeconds = durationSec,
                audioFileSize = item.sizeBytes,
                localSavedUri = localUri,
                localMediaPaths = localUri
            )
        )

        // Reports the message as resolved to SendRetryRegistry, the counterpart of the markFailed
        // call in registerRetry.
        SendRetryRegistry.markResolved(messageId)
        SyncDebugLog.log(applicationContext, "SEND_WORKER_AUDIO_FINALIZED messageId=$messageId")
        return true
    }

    private suspend fun uploadVoiceItem(item: SendItemEntity, file: File) {
        // Uploads the voice note to chat_voices and stores its public URL with state UPLOADED.
        // Progress is never written to the database; it only goes to the debug log.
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
            throw PermanentSendException("Could not read voice note file", e)
        }

        // The key is the item id, an underscore, 8 UUID characters and a fixed ".m4a" extension,
        // whatever the local file's name.
        val remotePath = "${item.itemId}_${UUID.randomUUID().toString().take(8)}.m4a"
        // Positional form of updateState: along with id, state and timestamp it passes the byte
        // count read and the item's durationMs, with null in the other slots.
        dao.updateState(
            item.itemId,
            SendItemState.UPLOADING,
            null, null, bytes.size.toLong(), null, null,
            item.durationMs, null, System.currentTimeMillis()
        )

        // Starting at -1 makes the first progress event log at once; after that, a line is written
        // at most every 2000 ms.
        var lastUploadLogMs = -1L
        try {
            SupabaseClient.client.storage.from("chat_voices")
                .uploadAsFlow(path = remotePath, data = bytes)
                .collect { status ->
                    if (status is UploadStatus.Progress) {
                        val now = System.currentTimeMillis()
                        if (now - lastUploadLogMs >= 2000) {
                            lastUploadLogMs = now
                            // The percent is clamped to 0..100 and logged as -1 when contentLength
                            // is unknown; 48 000 of 160 000 bytes logs 30.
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
            throw TransientSendException("Upload failed: ${e::class.simpleName}: ${e.message}", e)
        }

        val remoteUrl = SupabaseClient.client.storage.from("chat_voices").publicUrl(remotePath)
        dao.updateState(
            item.itemId,
            SendItemState.UPLOADED,
            remoteUrl, null, bytes.size.toLong(), null, null,
            item.durationMs, null, System.currentTimeMillis()
        )
    }

    /**
     * Publishes a voice message once none of its items is left un-uploaded. There is no second
     * table: the first item's public URL goes into the voice_url column of the messages row. The
     * local copy changes only after that row is inserted or found to exist. Returns true when done
     * or when there is nothing to do here, and false to make doWork retry.
     */
    private suspend fun finalizeVoiceIfReady(messageId: String): Boolean {
        val sendItemDao = HalaDatabase.getInstance(applicationContext).sendItemDao()
        val remaining = sendItemDao.countNotUploaded(messageId)
        if (remaining > 0) {
            return true
        }

        val items = sendItemDao.getItemsForMessage(messageId)
        val first = items.firstOrNull() ?: return true
        val messageDao = HalaDatabase.getInstance(applicationContext).messageDao()
        val message = messageDao.getMessageById(messageId) ?: return true
        if (!message.isPending) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_VOICE_ALREADY_FINALIZED messageId=$messageId")
            return true
        }

        val resolvedChatId = try {
            ChatRepository.resolveProvisionalChatIfNeeded(applicationContext, message.chatId)
        } catch (e: Exception) {
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_VOICE_CHAT_RESOLVE_FAILED messageId=$messageId error=${e.message}",
            )
            return false
        }
        // Without a stored URL, false defers publishing to a later run.
        val finalRemoteUrl = first.remoteUrl ?: return false

        val inserted = try {
            SupabaseClient.client.from("messages").insert(
                FinalizeVoiceMessageInsert(
                    messageId,
                    resolvedChatId,
                    message.senderId,
                    "voice",
                    "sent",
                    finalRemoteUrl,
                ),
            )
            true
        } catch (e: Exception) {
            // A failed insert still counts if the remote row already exists.
            val exists = try {
                // Columns.ALL selects every column; any returned row with this id counts as proof
                // that an earlier insert got through.
                SupabaseClient.client.from("messages").select(Columns.ALL) {
                    filter { eq("id", messageId) }
                }.decodeList<MessageRowExistsCheck>().firstOrNull() != null
            } catch (_: Exception) {
                false
            }
            if (!exists) {
                SyncDebugLog.log(
                    applicationContext,
                    "SEND_WORKER_FINALIZE_VOICE_MESSAGES_INSERT_FAILED messageId=$messageId error=${e.message}",
                )
            }
            exists
        }
        if (!inserted) {
            return false
        }

        // Locally, only the audio URL, the chat id, the pending flag and the two local URI fields
        // change. File name, size and duration are not copied to the message here.
        val localAudioUri = Uri.fromFile(File(first.localFilePath)).toString()
        messageDao.upsertMessage(
            message.copy(
                chatId = resolvedChatId,
                audioUrl = finalRemoteUrl,
                isPending = false,
                localSavedUri = localAudioUri,
                localMediaPaths = localAudioUri,
            ),
        )
        SendRetryRegistry.markResolved(messageId)
        SyncDebugLog.log(applicationContext, "SEND_WORKER_VOICE_FINALIZED messageId=$messageId")
        return true
    }

    /**
     * Compresses the video, waits for the compressed file's size to settle,
     * extracts thumbnail data, uploads the video to `chat_videos` and the
     * thumbnail to `chat-images`, then records the item as UPLOADED.
     */
    private suspend fun uploadVideoItem(
        item: SendItemEntity,
        uploadFile: File
    ) {
        val dao = HalaDatabase.getInstance(applicationContext).sendItemDao()

        // An item that already has a remote URL skips compression and both uploads.
        if (item.remoteUrl != null) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_SKIP_REUPLOAD_ALREADY_HAS_URL itemId=${item.itemId}")
            return
        }

        // Each step's duration is collected here and logged as one breakdown line after the
        // uploads.
        val timings = mutableListOf<Pair<String, Long>>()

        val compressStart = System.currentTimeMillis()
        // Only a Compressed outcome provides a new file. SkippedAlreadyEfficient and Failed both
        // fall back to the original, so a failed compression does not fail the send.
        val outcome = MediaRepository.compressVideoWithPreCheck(
            applicationContext,
            Uri.fromFile(uploadFile),
            item.itemId,
            item.index
        )
        timings.add("compressVideoWithPreCheck" to (System.currentTimeMillis() - compressStart))

        val stabilityCheckStart = System.currentTimeMillis()
        val compressed: File? = when (outcome) {
            is com.evmevik.app.data.remote.db.MediaRepository.CompressionOutcome.Compressed -> outcome.file
            is com.evmevik.app.data.remote.db.MediaRepository.CompressionOutcome.SkippedAlreadyEfficient -> null
            is com.evmevik.app.data.remote.db.MediaRepository.CompressionOutcome.Failed -> null
        }
        if (compressed != null) {
            // Wait until the compressed file's size stops changing (checked up to 5 times).
            var lastSize: Long = -1
            // Up to 5 rounds. A round whose size differs from the last one records it and waits
            // 300 ms. Once the same size above 10 000 bytes is seen again, the remaining rounds
            // pass without waiting. Sizes 0, 8 000, 20 000, 20 000, 20 000 wait three times, about
            // 900 ms.
            for (attempt in 0 until 5) {
                val s: Long = compressed.length()
                if (s == lastSize && s > 10000) {
                    continue
                }
                lastSize = s
                kotlinx.coroutines.delay(300)
            }
        }
        timings.add("stabilityCheckLoop" to (System.currentTimeMillis() - stabilityCheckStart))

        val thumbnailStart = System.currentTimeMillis()
        // The compressed file is used only when it is larger than 10 000 bytes; a smaller or
        // absent result sends the original file instead.
        val finalFile = if (compressed != null && compressed.length() > 10000) {
            compressed
        } else {
            uploadFile
        }

        // Client-side pre-flight check: videos over 60 MB are rejected as a
        // permanent failure before any upload.
        if (finalFile.length() > VIDEO_LOCAL_MAX_BYTES) {
            throw PermanentSendException(
                "Video is too large to send reliably (max 60 MB): ${finalFile.length()} bytes"
            )
        }

        // Thumbnail bytes, dimensions and duration are read from the file that will actually be
        // sent, so they describe the uploaded video.
        val thumbnailData = MediaRepository.extractVideoThumbnailData(applicationContext, finalFile)
        timings.add("extractVideoThumbnailData" to (System.currentTimeMillis() - thumbnailStart))

        val uploadStart = System.currentTimeMillis()
        // The key always ends in ".mp4"; the public URL below is built from this same name.
        val videoFileName = "${item.itemId}_${java.util.UUID.randomUUID().toString().take(8)}.mp4"
        try {
            // The upload is limited to 180 000 ms (3 minutes). Exceptions from it other than
            // cancellation become TransientSendException.
            withTimeout(180_000) {
                uploadVideoItem(finalFile, dao, item, videoFileName)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            throw TransientSendException("Upload failed: ${e::class.simpleName}: ${e.message}", e)
        }
        timings.add("mainVideoUpload" to (System.currentTimeMillis() - uploadStart))

        val thumbUploadStart = System.currentTimeMillis()
        val remoteVideoUrl = SupabaseClient.client.storage
            .from("chat_videos")
            .publicUrl(videoFileName)

        // A thumbnail goes to chat-images only when bytes were extracted. Any failure there is
        // logged and leaves the thumbnail URL null without failing the video.
        val remoteThumbUrl: String? = thumbnailData.thumbnailBytes?.let { bytes ->
            try {
                val name = "thumb_${item.itemId}_${java.util.UUID.randomUUID().toString().take(8)}.jpg"
                SupabaseClient.client.storage.from("chat-images").upload(name, bytes)
                SupabaseClient.client.storage.from("chat-images").publicUrl(name)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SyncDebugLog.log(
                    applicationContext,
                    "SEND_WORKER_VIDEO_THUMBNAIL_FAILED_NONFATAL itemId=${item.itemId} message=${e.message}"
                )
                null
            }
        }
        timings.add("thumbnailUpload" to (System.currentTimeMillis() - thumbUploadStart))

        // totalMs sums only the recorded steps, so time spent between them, such as database
        // writes, is not included.
        val totalMs = timings.sumOf { it.second }
        SyncDebugLog.log(
            applicationContext,
            "VIDEO_SEND_TIMING_BREAKDOWN itemId=${item.itemId} totalMs=$totalMs originalSizeBytes=${uploadFile.length()} uploadSizeBytes=${finalFile.length()} steps=${timings.joinToString(", ") { "${it.first}=${it.second}ms" }}"
        )

        // The size is read before the compressed copy is deleted, because File.length() returns 0
        // for a file that no longer exists.
        val finalSize = finalFile.length()
        // Only the separate compressed copy is deleted. The original stays in place, since
        // finalizeVideoGroupIfReady later builds local URIs from localFilePath.
        if (compressed != null && compressed != uploadFile) {
            compressed.delete()
        }

        // Width, height and duration come from the extracted thumbnail data; this duration
        // replaces the one stored on the item.
        dao.updateState(
            itemId = item.itemId,
            state = SendItemState.UPLOADED,
            remoteUrl = remoteVideoUrl,
            thumbnailUrl = remoteThumbUrl,
            sizeBytes = finalSize,
            width = thumbnailData.width,
            height = thumbnailData.height,
            durationMs = thumbnailData.durationMs,
            updatedAt = System.currentTimeMillis()
        )
    }

        // ── Video helpers ──────────────────────────────────────────────────────────

    private suspend fun finalizeVideoGroupIfReady(messageId: String): Boolean {
        // Publishes a video message once no item of it is left un-uploaded. It writes one messages
        // row with media_count set to the item count, then one message_videos row per item that
        // has a URL, then the local copy. Each server step accepts rows that already exist, so a
        // rerun after a partial success can carry on. True means done or still waiting on other
        // items; false makes doWork retry.
        val db = HalaDatabase.getInstance(appContext)
        val videoDao = db.sendItemDao()

        if (videoDao.countNotUploaded(messageId) > 0) return true

        val items = videoDao.getItemsForMessage(messageId)
        if (items.isEmpty()) return true

        val messageDao = db.messageDao()
        val pendingMsg = messageDao.getMessageById(messageId) ?: return true
        if (!pendingMsg.isPending) {
            SyncDebugLog.log(appContext, "SEND_WORKER_VIDEO_GROUP_ALREADY_FINALIZED messageId=$messageId")
            return true
        }

        val resolvedChatId = try {
            ChatRepository.resolveProvisionalChatIfNeeded(appContext, pendingMsg.chatId)
        } catch (e: Exception) {
            SyncDebugLog.log(appContext, "SEND_WORKER_VIDEO_GROUP_CHAT_RESOLVE_FAILED messageId=$messageId error=${e.message}")
            // If the chat id cannot be resolved, nothing is written to the server, and the false
            // return makes doWork retry.
            return false
        }

        // Insert the parent row into `messages`; a failed insert still counts
        // when the row turns out to exist already.
        val insertedForWorker = try {
            SupabaseClient.client
                .from("messages")
                .insert(
                    FinalizeMessageInsert(
                        messageId,
                        resolvedChatId,
                        pendingMsg.senderId,
                        "video",
                        "sent",
                        pendingMsg.text,
                        items.size,
                    )
                )
            true
        } catch (e: Exception) {
            // A lookup by id confirms an existing row; an error in the lookup itself counts as no
            // row.
            val rowExists = try {
                SupabaseClient.client
                    .from("messages")
                    .select {
                        filter {
                            eq("id", messageId)
                        }
                    }
                    .decodeList<MessageRowExistsCheck>()
                    .firstOrNull() != null
            } catch (checkError: Exception) {
                false
            }
            if (!rowExists) {
                SyncDebugLog.log(appContext, "SEND_WORKER_FINALIZE_VIDEO_MESSAGES_INSERT_FAILED messageId=$messageId error=${e.message}")
            }
            rowExists
        }
        if (!insertedForWorker) {
            return false
        }

        // Insert every uploaded video item into `message_videos` in one batch.
        val remoteItems = items.filter { it.remoteUrl != null }
        // When no item carries a URL, no video rows are written and the step counts as done.
        val batchInsertOk = if (remoteItems.isEmpty()) {
            true
        } else {
            // All rows go in one request. Position is the item's index, and a missing size is sent
            // as 0.
            try {
                SupabaseClient.client
                    .from("message_videos")
                    .insert(remoteItems.map { item ->
                        NewVideoRowInsertForWorker(
                            messageId = messageId,
                            remoteUrl = item.remoteUrl!!,
                            position = item.index,
                            thumbnailUrl = item.thumbnailUrl,
                            sizeBytes = item.sizeBytes ?: 0L,
                            width = item.width,
                            height = item.height,
                            durationMs = item.durationMs,
                        )
                    })
                true
            } catch (e: Exception) {
                SyncDebugLog.log(appContext, "SEND_WORKER_FINALIZE_VIDEO_BATCH_INSERT_FAILED messageId=$messageId error=${e.message}")
                false
            }
        }

        // After a failed batch, insert row by row and accept rows that already exist.
        var rowsConfirmed = true
        // If the batch fails, each row is tried on its own. A failed single insert still counts
        // when a row with the same message id and position exists. One unconfirmed row makes the
        // whole finalize return false, leaving the message pending.
        if (!batchInsertOk) {
            for (item in remoteItems) {
                val rowOk = try {
                    SupabaseClient.client
                        .from("message_videos")
                        .insert(
                            NewVideoRowInsertForWorker(
                                messageId = messageId,
                                remoteUrl = item.remoteUrl!!,
                                position = item.index,
                                thumbnailUrl = item.thumbnailUrl,
                                sizeBytes = item.sizeBytes ?: 0L,
                                width = item.width,
                                height = item.height,
                                durationMs = item.durationMs,
                            )
                        )
                    true
                } catch (e: Exception) {
                    try {
                        SupabaseClient.client
                            .from("message_videos")
                            .select {
                                filter {
                                    eq("message_id", messageId)
                                    eq("position", item.index)
                                }
                            }
                            .decodeList<RowExistsCheck>()
                            .firstOrNull() != null
                    } catch (checkError: Exception) {
                        false
                    }
                }
                if (!rowOk) {
                    rowsConfirmed = false
                }
            }
        }
        if (!rowsConfirmed) {
            SyncDebugLog.log(appContext, "SEND_WORKER_FINALIZE_VIDEO_ROW_UNCONFIRMED messageId=$messageId")
            return false
        }

        val urls = items.joinToString(",") { Uri.fromFile(File(it.localFilePath)).toString() }
        messageDao.upsertMessage(
            pendingMsg.copy(
                chatId = resolvedChatId,
                isPending = false,
                localSavedUri = urls.split(",").firstOrNull(),
                allLocalMediaPaths = urls,
            )
        )

        SendRetryRegistry.markResolved(messageId)
        SyncDebugLog.log(appContext, "SEND_WORKER_VIDEO_GROUP_FINALIZED messageId=$messageId itemCount=${items.size}")
        return true
    }

    /**
     * Treats a document as complete only once every SendItem for the group has
     * an uploaded remote URL. This prevents multi-document groups from creating
     * the real chat message until all attachments are available.
     *
     * When all are uploaded, writes the database rows in this order:
     * 1. public.messages (main row with sender/type/status)
     * 2. public.message_documents (row for the first uploaded item)
     * Then marks the local entity as no longer pending.
     *
     * Returns true if finalized, already finalized, still waiting for uploads or
     * there is nothing to finalize; false if a step failed.
     *
     * The local entity is updated only after both rows are confirmed.
     */
    private suspend fun finalizeDocumentIfReady(messageId: String): Boolean {
        val sendItemDao = HalaDatabase.getInstance(applicationContext).sendItemDao()
        if (sendItemDao.countNotUploaded(messageId) > 0) return true // still uploading

        val items = sendItemDao.getItemsForMessage(messageId)
        // Only the first item feeds the message_documents row and the local document fields,
        // however many items the message has.
        val firstItem = items.firstOrNull() ?: return true

        val messageDao = HalaDatabase.getInstance(applicationContext).messageDao()
        val existing = messageDao.getMessageById(messageId) ?: return true

        // Guard: skip if already finalized.
        if (!existing.isPending) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_DOCUMENT_ALREADY_FINALIZED messageId=$messageId")
            return true
        }

        // Provisional chatId must be resolved to the real one before the messages insert
        val chatId = try {
            ChatRepository.resolveProvisionalChatIfNeeded(applicationContext, existing.chatId)
        } catch (e: Exception) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_DOCUMENT_CHAT_RESOLVE_FAILED messageId=$messageId error=${e.message}")
            return false
        }

        // If the first item has no URL, publishing cannot go ahead; false triggers a retry.
        val firstRemoteUrl = firstItem.remoteUrl ?: return false

        // Step 1: Insert the message row FIRST (messages table)
        var messageInsertError: Exception? = null
        val messageInsertSucceeded = try {
            SupabaseClient.client.from("messages")
                .insert(
                    FinalizeDocumentMessageInsert(
                        id = messageId,
                        chat_id = chatId,
                        sender_id = existing.senderId,
                        message_type = "document",
                        status = "sent",
                        text = existing.text
                    )
                )
            true
        } catch (e: Exception) {
            // The exception is kept only for the log line written when the existence check below
            // also finds no row.
            messageInsertError = e
            false
        }

        if (!messageInsertSucceeded) {
            // If the messages row already exists for this messageId, accept it.
            val messageAlreadyExists = try {
                val result = SupabaseClient.client.from("messages")
                    .select { filter { eq("id", messageId) } }
                val rows = result.decodeList<MessageRowExistsCheck>()
                rows.isNotEmpty()
            } catch (_: Exception) { false }

            if (!messageAlreadyExists) {
                SyncDebugLog.log(applicationContext, "SEND_WORKER_FINALIZE_DOCUMENT_MESSAGES_INSERT_FAILED messageId=$messageId error=${messageInsertError?.message}")
                return false // message row definitely not created
            }
        }

        // Step 2: Insert the message_documents row (depends on messages row existing)
        val docRowSucceeded = try {
            SupabaseClient.client.from("message_documents")
                .insert(
                    NewDocumentRowInsertForWorker(
                        message_id = messageId,
                        document_url = firstRemoteUrl,
                        document_name = firstItem.fileName ?: "document",
                        document_size = firstItem.sizeBytes ?: 0L,
                        mime_type = firstItem.mimeType
                    )
                )
            true
        } catch (e: Exception) {
            false
        }

        // If doc row insert failed, check if it already exists (acceptance)
        if (!docRowSucceeded) {
            val docRowAlreadyExists = try {
                val result = SupabaseClient.client.from("message_documents")
                    .select { filter { eq("message_id", messageId) } }
                val rows = result.decodeList<RowExistsCheck>()
                rows.isNotEmpty()
            } catch (_: Exception) { false }

            if (!docRowAlreadyExists) {
                SyncDebugLog.log(applicationContext, "SEND_WORKER_FINALIZE_DOCUMENT_ROW_UNCONFIRMED messageId=$messageId")
                return false
            }
        }

        // Both rows confirmed on server; now update the local entity.
        val persistentPath = firstItem.localFilePath
            .let { File(it) }
            .let { Uri.fromFile(it).toString() }

        messageDao.upsertMessage(
            existing.copy(
                chatId = chatId,
                isPending = false,
                documentName = firstItem.fileName,
                documentUrl = firstRemoteUrl,
                documentSize = firstItem.sizeBytes,
                documentMimeType = firstItem.mimeType,
                localMediaPaths = persistentPath,
                localSavedUri = persistentPath
            )
        )

        SendRetryRegistry.markResolved(messageId)
        SyncDebugLog.log(applicationContext, "SEND_WORKER_DOCUMENT_FINALIZED messageId=$messageId")
        return true
    }

    /**
     * Compresses the image with compressImageForWorker, uploads the bytes to chat-images,
     * optionally uploads a thumbnail, and records the URL, thumbnail URL, compressed size and
     * dimensions with state UPLOADED. A compression error or a null result is permanent. Upload
     * errors are transient, except an "already exists" reply, which counts as uploaded.
     */
    private suspend fun uploadImageItem(
        item: SendItemEntity,
        file: File
    ) {
        val dao = HalaDatabase.getInstance(applicationContext).sendItemDao()

        if (item.remoteUrl != null) {
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_SKIP_REUPLOAD_ALREADY_HAS_URL itemId=${item.itemId}"
            )
            return
        }

        // A thrown exception and a null result are both permanent failures. The catch branches
        // only throw, so the elvis after the try sees the null case alone.
        val compressed = try {
            MediaRepository.compressImageForWorker(
                applicationContext,
                Uri.fromFile(file)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Compression failed — not retryable
            throw PermanentSendException("Compression failed", e)
        } ?: run {
            // compressImageForWorker returned null — not retryable
            throw PermanentSendException("Compression returned null")
        }

        val fileName = "${item.itemId}_${UUID.randomUUID().toString().take(8)}.jpg"

        // The first state write stores the compressed size. During the upload, sizeBytes then
        // holds the bytes sent so far, and the final write puts back the compressed size.
        dao.updateState(
            itemId = item.itemId,
            state = SendItemState.UPLOADING,
            sizeBytes = compressed.size.toLong(),
            updatedAt = System.currentTimeMillis()
        )

        try {
            var lastLoggedBucket = -1L
            SupabaseClient.client.storage.from("chat-images")
                .uploadAsFlow(fileName, compressed)
                .collect { status ->
                    if (status is UploadStatus.Progress) {
                        // Persist progress in 10% steps to limit database writes
                        val bucket = status.totalBytesSend * 10 / compressed.size.coerceAtLeast(1)
                        // bucket counts tenths of the compressed size already sent: 250 000 of 1
                        // 000 000 bytes gives 2. Each new bucket value causes one write, so a
                        // steady upload writes about eleven times (0 to 10). Unlike the document
                        // and audio paths, a failing progress write is not caught here and
                        // surfaces as a TransientSendException below.
                        if (bucket != lastLoggedBucket) {
                            lastLoggedBucket = bucket
                            dao.updateState(
                                itemId = item.itemId,
                                state = SendItemState.UPLOADING,
                                sizeBytes = status.totalBytesSend,
                                updatedAt = System.currentTimeMillis()
                            )
                        }
                    }
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: UnknownRestException) {
            // "already exists" is matched case-insensitively in the message text, and the public
            // URL is then built for the existing object.
            val isAlreadyExists = e.message.orEmpty().contains("already exists", ignoreCase = true)
            if (isAlreadyExists) {
                // Treat as success — file is already there
            } else {
                throw TransientSendException(
                    "Upload failed: ${e::class.simpleName}: ${e.message}", e
                )
            }
        } catch (e: Exception) {
            throw TransientSendException(
                "Upload failed: ${e::class.simpleName}: ${e.message}", e
            )
        }

        val publicUrl = SupabaseClient.client.storage
            .from("chat-images")
            .publicUrl(fileName)

        var thumbnailUrl: String? = null
        // Extraction runs on the compressed bytes. An exception is swallowed, which leaves no
        // thumbnail and null width and height.
        val extractedThumbnail = try {
            MediaRepository.extractImageThumbnailDataForWorker(compressed)
        } catch (e: Exception) {
            null
        }
        if (extractedThumbnail?.thumbnailBytes != null) {
            try {
                // The thumbnail name is derived from the image key: "x_abcd1234.jpg" becomes
                // "thumb_x_abcd1234.jpg".
                val thumbnailFileName = "thumb_${fileName.removeSuffix(".jpg")}.jpg"
                try {
                    SupabaseClient.client.storage
                        .from("chat-images")
                        .upload(thumbnailFileName, extractedThumbnail.thumbnailBytes)
                } catch (e: UnknownRestException) {
                    // An existing thumbnail object is reused. Any other REST error falls to the
                    // outer catch, which only drops the thumbnail.
                    val isAlreadyExists = e.message.orEmpty().contains("already exists", ignoreCase = true)
                    if (!isAlreadyExists) throw e
                }
                thumbnailUrl = SupabaseClient.client.storage
                    .from("chat-images")
                    .publicUrl(thumbnailFileName)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SyncDebugLog.log(
                    applicationContext,
                    "SEND_WORKER_THUMBNAIL_FAILED_NONFATAL itemId=${item.itemId} message=${e.message}"
                )
                thumbnailUrl = null
            }
        }

        // Width and height come from the thumbnail extraction and are null when it returned
        // nothing.
        dao.updateState(
            itemId = item.itemId,
            state = SendItemState.UPLOADED,
            remoteUrl = publicUrl,
            thumbnailUrl = thumbnailUrl,
            sizeBytes = compressed.size.toLong(),
            width = extractedThumbnail?.width,
            height = extractedThumbnail?.height,
            updatedAt = System.currentTimeMillis()
        )

    }

    private class PendingSendMessage(
        val itemId: String,
        val chatId: String,
        val senderDeviceId: String,
        val messageId: String,
        val message: MessageEntity,
        val clientLastModifiedTs: Long
    )

    /**
     * After every send item's upload completes, check whether all items in the
     * group are done. If yes, insert the message row and its image rows, then
     * update the local message with the canonical URLs and clear the placeholder.
     */
    private suspend fun finalizeGroupIfReady(messageId: String): Boolean {
        val sendItemDao = HalaDatabase.getInstance(applicationContext).sendItemDao()
        val remaining = sendItemDao.countNotUploaded(messageId)
        /**
         * The remaining count is logged on every call, so the debug log shows each worker of a
         * group checking in.
         */
        SyncDebugLog.log(applicationContext, "SEND_WORKER_GROUP_CHECK messageId=$messageId remainingNotUploaded=$remaining")

        if (remaining > 0) {
            return true // Not done yet — other workers will handle the rest
        }

        // All items done — finalize
        val messageDao = HalaDatabase.getInstance(applicationContext).messageDao()
        val msg = messageDao.getMessageById(messageId) ?: return true

        if (!msg.isPending) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_GROUP_ALREADY_FINALIZED messageId=$messageId")
            return true // Already finalized by another worker
        }

        val resolvedChatId = try {
            ChatRepository.resolveProvisionalChatIfNeeded(applicationContext, msg.chatId)
        } catch (e: Exception) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_GROUP_CHAT_RESOLVE_FAILED messageId=$messageId error=${e.message}")
            return false
        }
        /**
         * Items are read after the chat is resolved, and their count becomes media_count on the
         * messages row.
         */
        val items = sendItemDao.getItemsForMessage(messageId)
        var finalizeOk = false
        try {
            // The row is sent as a one-element list. A failure is accepted when a messages row
            // with this id is found, as in the other finalizers.
            SupabaseClient.client.from("messages").insert(
                listOf(
                    FinalizeMessageInsert(
                        messageId,
                        resolvedChatId,
                        msg.senderId,
                        "image",
                        "sent",
                        msg.text,
                        items.size
                    )
                )
            )
            finalizeOk = true
        } catch (e: Exception) {
            val exists = try {
                SupabaseClient.client.from("messages")
                    .select {
                        filter {
                            eq("id", messageId)
                        }
                    }
                    .decodeList<MessageRowExistsCheck>()
                    .isNotEmpty()
            } catch (_: Exception) {
                false
            }

            if (exists) {
                finalizeOk = true
            } else {
                SyncDebugLog.log(
                    applicationContext,
                    "SEND_WORKER_FINALIZE_MESSAGES_INSERT_FAILED messageId=$messageId error=${e.message}"
                )
            }
        }

        if (!finalizeOk) {
            return false
        }

        // Write message_images rows for each uploaded item.
        var allImageRowsConfirmed = true
        val uploadedItems = items.filter { it.remoteUrl != null }
        /**
         * If any item still lacks a URL, the group is incomplete. Rows for the other items are
         * still written, but false is returned and the message stays pending until a rerun.
         */
        if (uploadedItems.size != items.size) {
            allImageRowsConfirmed = false
        }

        if (uploadedItems.isNotEmpty()) {
            var batchInsertOk = false
            try {
                // All image rows go in one request. Position is the item's index, and size and
                // dimensions may be null.
                val newRows = uploadedItems.map { item ->
                    NewImageRowInsertForWorker(
                        messageId,
                        item.remoteUrl!!,
                        item.index,
                        item.thumbnailUrl,
                        item.sizeBytes,
                        item.width,
                        item.height
                    )
                }
                SupabaseClient.client.from("message_images").insert(newRows)
                batchInsertOk = true
            } catch (e: Exception) {
                SyncDebugLog.log(applicationContext, "SEND_WORKER_FINALIZE_BATCH_INSERT_FAILED messageId=$messageId error=${e.message}")
            }

            if (!batchInsertOk) {
                // Fallback after a failed batch: each row is inserted on its own, and a failure
                // still counts as confirmed when a row with the same message id and position is
                // found.
                for (item in uploadedItems) {
                    val rowExists = try {
                        val newRow = NewImageRowInsertForWorker(
                            messageId,
                            item.remoteUrl!!,
                            item.index,
                            item.thumbnailUrl,
                            item.sizeBytes,
                            item.width,
                            item.height
                        )
                        SupabaseClient.client.from("message_images").insert(listOf(newRow))
                        true
                    } catch (_: Exception) {
                        // The insert failed; the row may already exist, so look it up
                        try {
                            SupabaseClient.client.from("message_images")
                                .select(Columns.ALL) {
                                    filter {
                                        eq("message_id", messageId)
                                        eq("position", item.index)
                                    }
                                }
                                .decodeList<RowExistsCheck>()
                                .isNotEmpty()
                        } catch (_: Exception) {
                            false
                        }
                    }

                    if (!rowExists) {
                        allImageRowsConfirmed = false
                        SyncDebugLog.log(
                            applicationContext,
                            "SEND_WORKER_FINALIZE_IMAGE_ROW_UNCONFIRMED itemId=${item.itemId} index=${item.index}"
                        )
                    }
                }
            }
        }

        if (!allImageRowsConfirmed) {
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_GROUP_FINALIZE_INCOMPLETE messageId=$messageId - not all media rows confirmed, message stays pending"
            )
            return false
        }

        // Update local message: point it at the resolved chat and mark it no longer pending.
        val allRemoteUrls = items.joinToString(",") { it.remoteUrl ?: "" }
        val summaryUrl = allRemoteUrls.split(",").firstOrNull()
        /**
         * Locally, only chatId and isPending change; this finalizer writes no URLs or local paths
         * into the message.
         */
        val finalized = msg.copy(
            chatId = resolvedChatId,
            isPending = false,
        )
        messageDao.upsertMessage(finalized)

        SendRetryRegistry.markResolved(messageId)

        SyncDebugLog.log(applicationContext, "SEND_WORKER_GROUP_FINALIZED messageId=$messageId itemCount=${items.size}")
        return true
    }

    @Serializable
    private data class FinalizeAudioMessageInsert(
        val id: String,
        val chat_id: String,
        val sender_id: String,
        val message_type: String,
        val status: String,
        val text: String?,
    )

    /**
     * Same columns as the audio payload, used for document messages.
     */
    @Serializable
    private data class FinalizeDocumentMessageInsert(
        val id: String,
        val chat_id: String,
        val sender_id: String,
        val message_type: String,
        val status: String,
        val text: String?,
    )

    // Serializable payloads that describe finalized message inserts.
    @Serializable
    private data class FinalizeMessageInsert(
        val id: String,
        val chat_id: String,
        val sender_id: String,
        val message_type: String,
        val status: String,
        val text: String?,
        val media_count: Int,
    )

    /**
     * Voice messages carry the file URL in the messages row's voice_url column rather than a
     * media_count.
     */
    @Serializable
    private data class FinalizeVoiceMessageInsert(
        val id: String,
        val chat_id: String,
        val sender_id: String,
        val message_type: String,
        val status: String,
        val voice_url: String,
    )

    // Serializable payloads describing the audio and document rows the worker inserts.
@Serializable
    private data class NewAudioRowInsertForWorker(
        val message_id: String,
        val audio_url: String,
        val file_name: String,
        val file_size: Long,
        val duration_seconds: Int?,
        val mime_type: String?
    )

    /**
     * One message_documents row, built from the first item of the message.
     */
    @Serializable
    private data class NewDocumentRowInsertForWorker(
        val message_id: String,
        val document_url: String,
        val document_name: String,
        val document_size: Long,
        val mime_type: String?
    )

    /**
     * The null defaults let thumbnail, size and dimensions be left out; position is the send
     * item's index.
     */
    @Serializable
    private data class NewImageRowInsertForWorker(
        val message_id: String,
        val image_url: String,
        val position: Int,
        val thumbnail_url: String? = null,
        val size_bytes: Long? = null,
        val width: Int? = null,
        val height: Int? = null
    )

    // Serializable fields of one video row to insert.
    @Serializable
    private data class NewVideoRowInsertForWorker(
        @SerialName("message_id") val messageId: String,
        @SerialName("video_url") val remoteUrl: String,
        val position: Int,
        @SerialName("thumbnail_url") val thumbnailUrl: String?,
        @SerialName("size_bytes") val sizeBytes: Long,
        val width: Int?,
        val height: Int?,
        @SerialName("duration_ms") val durationMs: Long?
    )

    // ── Crash logger ──────────────────────────────────────────────────────────

    private fun crashLog(stage: String, error: Throwable? = null, messageId: String? = null) {
        // Builds one line with the stage, the optional message id, and the error's class name plus
        // at most the first 200 characters of its message. The line goes to the debug log and to
        // logcat at error level under the tag "SendWorker".
        val msg = buildString {
            append("SEND_WORKER_CRASH")
            append(" stage=$stage")
            if (messageId != null) append(" msgId=$messageId")
            if (error != null) append(" error=${error.javaClass.simpleName}: ${error.message?.take(200)}")
        }
        SyncDebugLog.log(appContext, msg)
        android.util.Log.e("SendWorker", msg)
    }

    // ── Photos helpers ────────────────────────────────────────────────────────

    private suspend fun finalizePhotosGroupIfReady(messageId: String): Boolean {
        // Publishes a photos message through ChatRepository.insertMessage, using the stored chat
        // id as it is. It then inserts one message_photos row per item with a non-blank URL, and
        // finally stores local paths, media count and the non-pending flag on the local copy. Any
        // failed step returns false and leaves the local message pending.
        val db = HalaDatabase.getInstance(appContext)
        val photoDao = db.sendItemDao()

        if (photoDao.countNotUploaded(messageId) > 0) return true

        val items = photoDao.getItemsForMessage(messageId)
        if (items.isEmpty()) return true

        val messageDao = db.messageDao()
        val pendingMsg = messageDao.getMessageById(messageId) ?: return true
        if (!pendingMsg.isPending) {
            SyncDebugLog.log(appContext, "SEND_WORKER_PHOTOS_FINALIZE_ALREADY_DONE messageId=$messageId")
            return true
        }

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

        // Items with a null or blank URL are left out of the rows, and blurhash is sent as null in
        // every row.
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
                            blurhash = null,
                        )
                    })
            }.isSuccess
        }
        if (!batchInsertOk) {
            SyncDebugLog.log(appContext, "SEND_WORKER_PHOTOS_FINALIZE_BATCH_INSERT_FAILED messageId=$messageId")
            return false
        }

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

        val urls = items.joinToString(",") { it.localFilePath }
        messageDao.upsertMessage(
            pendingMsg.copy(
                localSavedUri = items.firstOrNull()?.localFilePath,
                allLocalMediaPaths = urls,
                mediaCount = items.size,
                isPending = false,
            )
        )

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
        // Uploads, one by one, the photo items of a message that have no URL yet, recording each
        // success right away so a later call resumes at the first item still missing one. It
        // returns false, leaving the rest for later, when the session cannot be refreshed or an
        // item's upload yields no result.
        val db = HalaDatabase.getInstance(appContext)
        val photoDao = db.sendItemDao()
        val items = photoDao.getItemsForMessage(messageId)
        // If there are no items, or every item already has a URL, there is nothing to upload and
        // the call reports success.
        if (items.isEmpty() || items.all { !it.remoteUrl.isNullOrBlank() }) return true

        val totalItems = items.size

        // The upload waits for a usable session. Returning false defers the whole group
        // to a later run.
        if (!SessionRecovery.refreshIfPossible(appContext,"SEND_WORKER_PHOTOS uploadPending messageId=$messageId")) return false

        for (item in items) {
            if (!item.remoteUrl.isNullOrBlank()) continue

            // The attempt counter is raised before the upload, so an attempt that dies mid-upload
            // is still counted.
            incrementPhotoItemAttempts(photoDao, item)

            val uploadPath = withBackoff(
                appContext = appContext,
                tag = "SEND_WORKER_PHOTOS messageId=$messageId page=${item.index}",
                operation = {
                    try {
                        // Exceptions are logged and turned into null, so `withBackoff` gets a null
                        // result instead of a thrown error.
                        mutableListOf<UploadedImageInfo>().also {
                            // uploadImage fills the given list. single() throws unless exactly one
                            // entry was added, and that throw, like any other error, is logged and
                            // turned into null.
                            uploadImage(appContext, Uri.fromFile(File(item.localFilePath)), messageId, item.index, it)
                        }.single()
                    } catch (e: Throwable) {
                        crashLog("PHOTOS_ITEM_UPLOAD_EXCEPTION", e, messageId)
                        null
                    }
                },
            )

            if (uploadPath == null) {
                crashLog("PHOTOS_ITEM_UPLOAD_FAILED messageId=$messageId page=${item.index}")
                return false
            }

            // Keyed by message id and item index, this stores the uploaded URL with no blurhash or
            // storage path.
            photoDao.markUploaded(
                messageId = messageId,
                index = item.index,
                remote = uploadPath.url,
                blurhash = null,
                storagePath = null,
            )

            // Progress uses the stored count of uploaded rows, so items uploaded by earlier calls
            // are included. With 2 of 5 done before and one uploaded now, 3 of 5 is reported.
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
        // The counter update runs inside a Room transaction opened with withTransaction.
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

    /**
     * VIDEO_LOCAL_MAX_BYTES is 60 × 1024 × 1024 = 62 914 560 bytes. The check in uploadVideoItem
     * uses >, so a file of exactly that size still passes.
     */
    companion object {
        // 60 MB client-side cap for videos.
        private const val VIDEO_LOCAL_MAX_BYTES = 60L * 1024 * 1024
        // Builds a file:// URI string for the item's local file.
        private fun localFileUri(item: SendItemEntity): String = Uri.fromFile(File(item.localFilePath)).toString()
    }
}

@Serializable
internal data class NewPhotoRowForWorker(
    @SerialName("message_id") val messageId: String,
    val url: String,
    val position: Int,
    val width: Int?,
    val height: Int?,
    val blurhash: String?,
)
