/*
 * Two suspend steps carry a queued send item to the server, one for text and one for a contact
 * card. Each decodes its JSON payload from item.textContent, loads the parent message row,
 * finishes blocked chats locally, resolves a provisional chat, and inserts on the server. Only
 * after that does it mark the local message sent and the item UPLOADED. Errors are sorted into
 * PermanentSendException for bad payloads or missing rows and TransientSendException for
 * resolution and server failures, while CancellationException is always rethrown as is. A retry
 * does no harm because the server row id is the local message id, so an insert that already landed
 * is detected and counted as success.
 */
package com.evmevik.app.util

import android.content.Context

import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.data.local.SendItemState
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.BlockRepository
import com.evmevik.app.data.remote.db.ChatRepository

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import io.github.jan.supabase.postgrest.query.Columns

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

/**
 * Sends one queued text message as a single messages row. The local row and the queue item change
 * only at the end, so any throw before that leaves both as they were.
 */
suspend fun performTextSend(context: Context, item: SendItemEntity) {
    val sendItemDao = HalaDatabase.getInstance(context).sendItemDao()
    val messageDao = HalaDatabase.getInstance(context).messageDao()

    // A payload that is missing or cannot be decoded will never succeed, so it is permanent.
    // Cancellation and an already-permanent error pass through unwrapped.
    val payload = try {
        Json.decodeFromString<TextSendPayload>(
            item.textContent ?: throw PermanentSendException("Missing text payload")
        )
    } catch (e: CancellationException) {
        // This branch must come before the generic one, because CancellationException is itself an
        // Exception and would otherwise be rewrapped as a permanent decode failure.
        throw e
    } catch (e: PermanentSendException) {
        throw e
    } catch (e: Exception) {
        throw PermanentSendException("Could not decode text payload", e)
    }

    // The row supplies the chat and sender ids; without it nothing can be sent, so the failure is
    // permanent.
    val message = messageDao.getMessageById(item.messageId)
        ?: throw PermanentSendException("Parent message row missing for itemId=${item.itemId}")

    // Blocked chats are not sent to the server; the item is marked done locally.
    if (BlockRepository.isBlockedInChat(message.chatId, message.senderId)) {
        // The local row is finished as sent and no longer pending, with status set to "sent"
        // whatever it held before.
        messageDao.upsertMessage(message.copy(status = "sent", isPending = false))
        // Returning here skips the server insert entirely.
        sendItemDao.updateState(item.itemId, SendItemState.UPLOADED, updatedAt = System.currentTimeMillis())
        return
    }

    try {
        ChatRepository.resolveProvisionalChatIfNeeded(context, message.chatId)
    } catch (e: PermanentSendException) {
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Every other resolution failure is treated as retryable; the chat id and the cause's
        // message go into the exception text.
        throw TransientSendException(
            "Failed to resolve provisional chat ${message.chatId}: ${e.message}",
            e
        )
    }

    // Re-read the row because the text path ignores the resolver's return value, so the insert
    // takes whatever chat id is stored after provisional-chat resolution.
    val chatResolved = messageDao.getMessageById(item.messageId)
        ?: throw PermanentSendException("Parent message row missing after chat resolution for itemId=${item.itemId}")

    // Every value is a string. Example: a payload with replyToId and replyToText but no sender or
    // type gives eight keys, the six fixed ones plus those two.
    val insertRow = buildMap<String, String> {
        put("id", item.messageId)
        put("chat_id", chatResolved.chatId)
        put("sender_id", chatResolved.senderId)
        put("text", payload.text)
        put("message_type", "text")
        put("status", "sent")
        // Reply fields are added only when present, so absent values are left out of the row
        // rather than sent as nulls.
        payload.replyToId?.let { put("reply_to_id", it) }
        payload.replyToText?.let { put("reply_to_text", it) }
        payload.replyToSenderId?.let { put("reply_to_sender_id", it) }
        payload.replyToType?.let { put("reply_to_type", it) }
    }

    SyncDebugLog.log(
        context,
        "SEND_TEXT_INSERT_BEGIN itemId=${item.itemId}"
    )
    // Taken right before the insert, so insertMs below counts only the server call and its error
    // handling.
    val insertStartMs = System.currentTimeMillis()
    try {
        // The server row id is the local message id, so a retry after a lost response hits a
        // unique violation instead of creating a duplicate.
        SupabaseClient.client.from("messages").insert(listOf(insertRow))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // 23505 is a unique violation: the row is already on the server.
        val isPgConflict = (e as? PostgrestRestException)?.code == "23505"
        // A non-Postgrest exception has no code, so the as? cast gives null and it is never taken
        // as a conflict.
        if (!isPgConflict) {
            val pgError = e as? PostgrestRestException
            // Reading the HTTP status can itself throw. It is caught here so the diagnostic log
            // cannot replace the original error.
            val httpStatus: Any? = if (pgError != null) {
                try {
                    pgError.response.status.value
                } catch (statusError: Throwable) {
                    "unavailable: ${statusError::class.simpleName}"
                }
            } else {
                null
            }
            // For a non-Postgrest error all the pg fields print as null, which leaves the class
            // and message as the only clues.
            SyncDebugLog.log(
                context,
                "SEND_TEXT_INSERT_EXCEPTION_DIAGNOSTIC itemId=${item.itemId}" +
                    " class=${e::class.qualifiedName}" +
                    " message=${e.message}" +
                    " pgCode=${pgError?.code}" +
                    " pgHint=${pgError?.hint}" +
                    " pgDetails=${pgError?.details}" +
                    " httpStatus=$httpStatus"
            )
            // Every failure other than a unique violation is treated as retryable.
            throw TransientSendException(
                "Text send failed: ${e::class.simpleName}: ${e.message}",
                e
            )
        }
        // Reached only on code 23505: no exception escapes, and execution continues to the success
        // log and the local updates.
        SyncDebugLog.log(
            context,
            "SEND_TEXT_INSERT_ALREADY_EXISTS itemId=${item.itemId} - treating as success"
        )
    }
    val insertMs = System.currentTimeMillis() - insertStartMs
    // This also runs after the already-exists path, so insertMs covers the conflict case too.
    SyncDebugLog.log(
        context,
        "SEND_TEXT_INSERT_OK itemId=${item.itemId} insertMs=$insertMs"
    )

    // The item is marked uploaded only after the server insert succeeded or was found to exist.
    // Any earlier throw leaves it pending for retry.
    messageDao.upsertMessage(chatResolved.copy(status = "sent", isPending = false))
    sendItemDao.updateState(item.itemId, SendItemState.UPLOADED, updatedAt = System.currentTimeMillis())
}

/**
 * "sent" and any unknown status both rank 0, so only "delivered" or "read" outrank it. For
 * example, "delivered" (1 > 0) is kept, while a pending status becomes "sent".
 */
private fun statusRank(status: String?): Int = when (status) {
    "read" -> 2
    "delivered" -> 1
    else -> 0
}

/**
 * Sends one queued contact card as two server rows tied to item.messageId: a messages row of type
 * "contact" and a message_contacts row holding the payload's name and number.
 */
suspend fun performContactSend(context: Context, item: SendItemEntity) {
    val sendItemDao = HalaDatabase.getInstance(context).sendItemDao()
    val messageDao = HalaDatabase.getInstance(context).messageDao()

    // Decoded under the same rules as the text payload: missing or undecodable content is
    // permanent, and cancellation passes through.
    val payload = try {
        Json.decodeFromString<ContactSendPayload>(
            item.textContent ?: throw PermanentSendException("Missing contact payload")
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: PermanentSendException) {
        throw e
    } catch (e: Exception) {
        throw PermanentSendException("Could not decode contact payload", e)
    }

    val message = messageDao.getMessageById(item.messageId)
        ?: throw PermanentSendException("Parent message row missing for itemId=${item.itemId}")

    // Blocked chats are not sent to the server; the item is marked done locally.
    if (BlockRepository.isBlockedInChat(message.chatId, message.senderId)) {
        // Only status and pending change here; the chat id stays as stored, since no provisional
        // chat is resolved on this path.
        val currentStatus = message.status
        // Never move a message back from "delivered" or "read" to "sent".
        val nextStatus = if (statusRank(currentStatus) > statusRank("sent")) currentStatus else "sent"
        messageDao.upsertMessage(message.copy(status = nextStatus, isPending = false))
        sendItemDao.updateState(item.itemId, SendItemState.UPLOADED, updatedAt = System.currentTimeMillis())
        return
    }

    // The resolver's return value becomes the chat id for both the server insert and the local
    // row. The text path re-reads the message for this instead.
    val resolvedChatId = try {
        ChatRepository.resolveProvisionalChatIfNeeded(context, message.chatId)
    } catch (e: PermanentSendException) {
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw TransientSendException(
            "Failed to resolve provisional chat ${message.chatId}: ${e.message}",
            e
        )
    }

    SyncDebugLog.log(
        context,
        "SEND_CONTACT_MESSAGES_INSERT_BEGIN itemId=${item.itemId}"
    )
    // Unlike the text path, no error code is read here: any failure leads to a lookup by id, so a
    // conflict and a lost response are handled alike.
    try {
        // The messages row goes in before the message_contacts row. If the second insert fails,
        // the first stays on the server, and the retry passes it through the existence check.
        SupabaseClient.client.from("messages").insert(
            listOf(
                ContactMessageInsertForWorker(
                    item.messageId,
                    resolvedChatId,
                    message.senderId,
                    "contact",
                    "sent",
                    null
                )
            )
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The insert may have reached the server before failing; an existing row counts as success.
        val alreadyExists = try {
            // This check runs only after a failed insert. If the check itself fails, the row
            // counts as absent and the send is retried rather than marked done.
            SupabaseClient.client.from("messages")
                .select(Columns.ALL) { filter { eq("id", item.messageId) } }
                .decodeList<MessageRowExistsCheck>()
                .firstOrNull() != null
        } catch (checkError: Exception) {
            false
        }
        // Example: a first attempt inserts this row and then the contact insert fails. On retry
        // this insert conflicts, the lookup finds the id, and the send moves on to the contact
        // row.
        if (!alreadyExists) {
            SyncDebugLog.log(
                context,
                "SEND_CONTACT_MESSAGES_INSERT_FAILED itemId=${item.itemId} error=${e.message}"
            )
            throw TransientSendException(
                "Contact messages insert failed: ${e::class.simpleName}: ${e.message}",
                e
            )
        }
        SyncDebugLog.log(
            context,
            "SEND_CONTACT_MESSAGES_INSERT_ALREADY_EXISTS itemId=${item.itemId}"
        )
    }

    // The contact row's key is message_id, so its lookup filters on that column rather than on id.
    try {
        SupabaseClient.client.from("message_contacts").insert(
            listOf(
                ContactRowInsertForWorker(
                    item.messageId,
                    payload.contactName,
                    payload.phoneNumber
                )
            )
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The insert may have reached the server before failing; an existing row counts as success.
        val alreadyExists = try {
            SupabaseClient.client.from("message_contacts")
                .select(Columns.ALL) { filter { eq("message_id", item.messageId) } }
                .decodeList<RowExistsCheck>()
                .firstOrNull() != null
        } catch (checkError: Exception) {
            false
        }
        // Throwing here leaves the queue item's state unchanged while the messages row stays on
        // the server; on the next attempt the lookups absorb both conflicts.
        if (!alreadyExists) {
            SyncDebugLog.log(
                context,
                "SEND_CONTACT_ROW_INSERT_FAILED itemId=${item.itemId} error=${e.message}"
            )
            throw TransientSendException(
                "Contact row insert failed: ${e::class.simpleName}: ${e.message}",
                e
            )
        }
        SyncDebugLog.log(
            context,
            "SEND_CONTACT_ROW_INSERT_ALREADY_EXISTS itemId=${item.itemId}"
        )
    }

    // Built from the row read at the start of the call, not re-read. The stored row is therefore
    // replaced by that snapshot, with the new chat id, status and pending flag.
    val currentStatus = message.status
    val nextStatus = if (statusRank(currentStatus) > statusRank("sent")) currentStatus else "sent"
    // Store the resolved chat id locally so the row matches the chat id sent to the server.
    val updatedMessage = message.copy(chatId = resolvedChatId, status = nextStatus, isPending = false)
    messageDao.upsertMessage(updatedMessage)
    // Runs only once both inserts have succeeded or were confirmed to exist.
    sendItemDao.updateState(item.itemId, SendItemState.UPLOADED, updatedAt = System.currentTimeMillis())
}
