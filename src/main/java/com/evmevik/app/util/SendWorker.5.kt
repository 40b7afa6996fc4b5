package com.evmevik.app.util

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.ChatRepository
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.io.File

class SendWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Returns true when this call has nothing left to do: items still uploading, no items, no
     * local message, or already finalized. Returns false when the chat can't be resolved, the
     * first item has no remote URL, or the remote row can't be confirmed.
     */
    private suspend fun finalizeVoiceIfReady(messageId: String): Boolean {
        val sendItemDao = HalaDatabase.getInstance(applicationContext).sendItemDao()
        val remaining = sendItemDao.countNotUploaded(messageId)
        // Finalize only once every send item for the message is uploaded.
        if (remaining > 0) {
            return true
        }

        val items = sendItemDao.getItemsForMessage(messageId)
        val first = items.firstOrNull() ?: return true
        val messageDao = HalaDatabase.getInstance(applicationContext).messageDao()
        val message = messageDao.getMessageById(messageId) ?: return true
        // A message no longer pending was finalized earlier, so no second insert is made.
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
        // Only the first item's remote URL becomes the message's audio URL.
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
                SupabaseClient.client.from("messages").select(Columns.ALL) {
                    filter { eq("id", messageId) }
                }.decodeList<MessageRowExistsCheck>().firstOrNull() != null
            } catch (_: Exception) {
                // A failed existence check counts as no row, so the call reports failure.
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

        // The stored path becomes a file URI string, used for both local audio fields.
        val localAudioUri = Uri.fromFile(File(first.localFilePath)).toString()
        messageDao.upsertMessage(
            message.copy(
                chatId = resolvedChatId,
                audioUrl = finalRemoteUrl,
                isPending = false,
                errorMessage = null,
                localAudioPath = localAudioUri,
                localMediaUri = localAudioUri,
            ),
        )
        SendRetryRegistry.markResolved(messageId)
        SyncDebugLog.log(applicationContext, "SEND_WORKER_VOICE_FINALIZED messageId=$messageId")
        return true
    }
}
