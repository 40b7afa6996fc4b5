package com.evmevik.app.util

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.ChatRepository
import io.github.jan.supabase.postgrest.from
import java.io.File

class SendWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Publishes a pending audio message once all of its send items are uploaded:
     * inserts the message row and its audio row on the server, then stores the
     * finalised message locally. Returns false when finalisation has to be retried.
     */
    private suspend fun finalizeAudioIfReady(messageId: String): Boolean {
        val sendItemDao = HalaDatabase.getInstance(applicationContext).sendItemDao()
        val notUploaded = sendItemDao.countNotUploaded(messageId)
        // Items still uploading are not a failure, so no retry is requested here.
        if (notUploaded > 0) {
            return true
        }

        val items = sendItemDao.getItemsForMessage(messageId)
        val item = items.firstOrNull() ?: return true

        val messageDao = HalaDatabase.getInstance(applicationContext).messageDao()
        val message = messageDao.getMessageById(messageId) ?: return true
        // An already finalised message is skipped, which keeps repeated runs from inserting again.
        if (!message.isPending) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_AUDIO_ALREADY_FINALIZED messageId=$messageId")
            return true
        }

        // Resolved before any insert so both server rows and the local copy use the final chat id.
        val finalChatId = try {
            ChatRepository.resolveProvisionalChatIfNeeded(applicationContext, message.chatId)
        } catch (e: Exception) {
            SyncDebugLog.log(
                applicationContext,
                "SEND_WORKER_AUDIO_CHAT_RESOLVE_FAILED messageId=$messageId error=${e.message}"
            )
            return false
        }

        // Retry until the upload has recorded a remote URL.
        val remoteUrl = item.remoteUrl ?: return false
        // Rounds down to whole seconds with a floor of 1, so 2500 ms gives 2 and 400 ms gives 1. A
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
            // If the existence check itself fails, the row is treated as missing and finalisation
            // is retried.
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

        // The audio row is written only after the message row is known to exist on the server.
        val audioRowConfirmed = try {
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
            // A failed insert still counts as success when an audio row for this message is
            // already on the server.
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
        // The local row is marked sent only after both server rows are confirmed, so a failure
        // earlier leaves it pending for the retry.
        messageDao.upsertMessage(
            message.copy(
                chatId = finalChatId,
                isPending = false,
                errorMessage = null,
                fileName = item.fileName,
                remoteUrl = remoteUrl,
                durationSec = durationSec,
                sizeBytes = item.sizeBytes,
                localUri = localUri,
                mediaUri = localUri
            )
        )

        SendRetryRegistry.markResolved(messageId)
        SyncDebugLog.log(applicationContext, "SEND_WORKER_AUDIO_FINALIZED messageId=$messageId")
        return true
    }
}
