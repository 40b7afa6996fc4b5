package com.evmevik.app.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.ChatRepository
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.result.decodeList

/**
 * Returns true when the group was finalized or there is nothing for this worker to do. Returns
 * false when finalizing failed and the message stays pending.
 */
class SendWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * After every send item's upload completes, check whether all items in the
     * group are done. If yes, insert the message row and its image rows, then
     * update the local message with the canonical URLs and clear the placeholder.
     */
    private suspend fun finalizeGroupIfReady(messageId: String): Boolean {
        val sendItemDao = HalaDatabase.getInstance(applicationContext).sendItemDao()
        val remaining = sendItemDao.countNotUploaded(messageId)
        SyncDebugLog.log(applicationContext, "SEND_WORKER_GROUP_CHECK messageId=$messageId remainingNotUploaded=$remaining")

        if (remaining > 0) {
            return true // Not done yet — other workers will handle the rest
        }

        // All items done — finalize
        val messageDao = HalaDatabase.getInstance(applicationContext).messageDao()
        // With no local message there is nothing to finalize, which counts as done.
        val msg = messageDao.getMessageById(messageId) ?: return true

        // Two workers can both see zero remaining. This check skips work only once the local row
        // is updated, so a second remote insert is still possible and is handled by the existence
        // check below.
        if (!msg.isPending) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_GROUP_ALREADY_FINALIZED messageId=$messageId")
            return true // Already finalized by another worker
        }

        // The chat is resolved before any remote write, so a resolve failure leaves nothing
        // half-inserted.
        val resolvedChatId = try {
            ChatRepository.resolveProvisionalChatIfNeeded(applicationContext, msg.chatId)
        } catch (e: Exception) {
            SyncDebugLog.log(applicationContext, "SEND_WORKER_GROUP_CHAT_RESOLVE_FAILED messageId=$messageId error=${e.message}")
            return false
        }
        val items = sendItemDao.getItemsForMessage(messageId)
        var finalizeOk = false
        try {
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
            // A failed insert may only mean an earlier or concurrent attempt already wrote the
            // row, so the row counts as written if a lookup finds it. A failed lookup counts as
            // not found.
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
        // Any item still lacking a remote URL keeps the message pending, even though the rows for
        // the uploaded items are still written.
        if (uploadedItems.size != items.size) {
            allImageRowsConfirmed = false
        }

        if (uploadedItems.isNotEmpty()) {
            var batchInsertOk = false
            try {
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

            // The batch is all-or-nothing from this side. Retrying row by row lets rows that
            // already exist be confirmed by message_id and position while the rest are inserted.
            if (!batchInsertOk) {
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

        // Update local message: point it at the resolved chat, mark it no longer pending,
        // store the summary URL and all canonical URLs, clear placeholder.
        val allRemoteUrls = items.joinToString(",") { it.remoteUrl ?: "" }
        val summaryUrl = allRemoteUrls.split(",").firstOrNull()
        val finalized = msg.copy(
            chatId = resolvedChatId,
            isPending = false,
            localPlaceholderHash = null,
            attachmentImageUrl = summaryUrl,
            imageUrl = allRemoteUrls
        )
        // The local message leaves the pending state only after the message row and every image
        // row are confirmed remotely, so any earlier failure leaves it eligible for another
        // attempt.
        messageDao.upsertMessage(finalized)

        SendRetryRegistry.markResolved(messageId)

        SyncDebugLog.log(applicationContext, "SEND_WORKER_GROUP_FINALIZED messageId=$messageId itemCount=${items.size}")
        return true
    }

}
