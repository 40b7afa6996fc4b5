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
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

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
        // A nonzero count is not a failure: it returns true so the caller does not treat it as an
        // error, and the message is written by a later call once every item has a remote URL.
        if (sendItemDao.countNotUploaded(messageId) > 0) return true // still uploading

        val items = sendItemDao.getItemsForMessage(messageId)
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
            // The message stays pending when the chat cannot be resolved, because the insert needs
            // the real chat id.
            return false
        }

        // The not-uploaded count can be zero while the first item still lacks a remote URL; that
        // is treated as a failure, and nothing is written to the server.
        val firstRemoteUrl = firstItem.remoteUrl ?: return false

        // Step 1: Insert the message row FIRST (messages table)
        var messageInsertError: Exception? = null
        val messageInsertSucceeded = try {
            SupabaseClient.client.from("messages")
                .insert(
                    FinalizeDocumentMessageInsert(
                        id = messageId,
                        chatId = chatId,
                        senderId = existing.senderId,
                        type = "document",
                        status = "sent",
                        text = existing.text
                    )
                )
            true
        } catch (e: Exception) {
            messageInsertError = e
            false
        }

        if (!messageInsertSucceeded) {
            // If the messages row already exists for this messageId, accept it.
            val messageAlreadyExists = try {
                // An insert failure is accepted when a row with this id already exists, so a rerun
                // after a partly finished attempt can still go on. A failed lookup counts as no
                // row.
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
            // Only the first item's document row is written, even when the group has several
            // items.
            SupabaseClient.client.from("message_documents")
                .insert(
                    NewDocumentRowInsertForWorker(
                        messageId = messageId,
                        remoteUrl = firstRemoteUrl,
                        fileName = firstItem.fileName ?: "document",
                        sizeBytes = firstItem.sizeBytes ?: 0L,
                        mimeType = firstItem.mimeType
                    )
                )
            true
        } catch (e: Exception) {
            false
        }

        // If doc row insert failed, check if it already exists (acceptance)
        if (!docRowSucceeded) {
            val docRowAlreadyExists = try {
                // The same acceptance applies here, keyed by message_id, so the document row is
                // written at most once per message under this rule.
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

        // Stores the resolved chatId so the local row no longer points at a provisional chat.
        messageDao.upsertMessage(
            existing.copy(
                chatId = chatId,
                isPending = false,
                sendError = null,
                fileName = firstItem.fileName,
                remoteUrl = firstRemoteUrl,
                sizeBytes = firstItem.sizeBytes,
                mimeType = firstItem.mimeType,
                localFilePath = persistentPath,
                localUri = persistentPath
            )
        )

        SendRetryRegistry.markResolved(messageId)
        SyncDebugLog.log(applicationContext, "SEND_WORKER_DOCUMENT_FINALIZED messageId=$messageId")
        return true
    }
}
