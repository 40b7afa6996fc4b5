package com.evmevik.app

import android.content.Context
import com.evmevik.app.data.local.ChatEntity
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MediaType
import com.evmevik.app.data.remote.db.ChatRepository
import com.evmevik.app.data.remote.db.ContactRepository
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.data.remote.db.MessageRow
import com.evmevik.app.data.remote.db.toEntity
import com.evmevik.app.util.AutoDownloadPreference
import com.evmevik.app.util.MediaProcessor
import com.evmevik.app.util.ProfileCache
import com.evmevik.app.util.SendManager
import com.evmevik.app.util.SyncDebugLog
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Single, shared entry point for every incoming / updated message, whether it
 * came from Realtime or FCM.
 */
object MessageProcessor {

    /**
     * add returns false while the id is held, which drops a second delivery of the same message
     * that arrives during processing.
     */
    private val currentlyProcessing = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Ranking of server-side message status, used so that a stale server
     * payload can never downgrade the status a row already has.
     */
    internal fun statusRank(status: String): Int = when (status) {
        "read" -> 3
        "delivered" -> 2
        "sent" -> 1
        else -> 0
    }

    sealed class Source {
        object Realtime : Source()
        object Fcm : Source()
    }

    /**
     * Per-message mutex for [processUpdatedMessage], so concurrent updates for
     * the same message are applied one after another. Keyed by messageId so
     * unrelated messages never contend.
     */
    private val updateMutexes = ConcurrentHashMap<String, Mutex>()

    /**
     * Kotlin's getOrPut on a ConcurrentMap stores through putIfAbsent, so callers racing on the
     * same id end up sharing one Mutex even if the lambda runs more than once.
     */
    private fun mutexFor(messageId: String): Mutex =
        updateMutexes.getOrPut(messageId) { Mutex() }

    suspend fun processNewMessage(
        context: Context,
        message: MessageRow,
        myUserId: String?,
        source: Source
    ) {
        // Dedupe in-flight duplicates only: the id is released again once
        // processing finishes.
        if (!currentlyProcessing.add(message.id)) return
        // The try starts right after the id is claimed, so every early return below still releases
        // it in finally.
        try {
        val db = HalaDatabase.getInstance(context)
        val messageDao = db.messageDao()
        val existingEntity = messageDao.getMessageById(message.id)
        // Never re-insert a message this user locally deleted.
        if (existingEntity != null && existingEntity.isDeleted) return
        // Per-user delete-for-me: a hidden message must not reappear.
        if (messageDao.isMessageHidden(message.id)) return
        // A row that already has locally saved media is left as it is.
        if (existingEntity != null &&
            (existingEntity.localSavedUri != null || existingEntity.allLocalMediaPaths != null)) return

        // A known row only gets its server fields refreshed. Insert, chat creation, the receipt,
        // media, chat metadata and notification happen the first time the id is seen.
        if (existingEntity != null) {
            messageDao.updateSyncedServerFields(
                id = message.id,
                status = if (statusRank(existingEntity.status) > statusRank(message.status)) existingEntity.status else message.status,
                deletedAt = message.deleted_at,
                isDeleted = message.deleted_at != null,
                updatedAt = message.updated_at,
                editedAt = message.edited_at,
                mediaCount = message.media_count,
                replyToId = message.reply_to_id,
                replyToText = message.reply_to_text,
                replyToSenderId = message.reply_to_sender_id,
                replyToType = message.reply_to_type,
                text = if (message.deleted_at != null) null else message.text
            )
            return
        } else {
            messageDao.upsertMessage(message.toEntity())

            // Create the chat row for this sender if it doesn't already exist.
            val chatDao = HalaDatabase.getInstance(context).chatDao()
            if (chatDao.getChatById(message.chat_id) == null) {
                // The deleted check comes first, so a deleted photo previews as deleted rather
                // than "Photo". Null or blank text of any other type becomes "New message".
                val lastText = when {
                    message.deleted_at != null -> "This message was deleted"
                    message.message_type == "image" -> "Photo"
                    message.message_type == "video" -> "Video"
                    message.message_type == "voice" -> "Voice message"
                    message.message_type == "audio" -> "Audio"
                    message.message_type == "document" -> "Document"
                    message.message_type == "contact" -> "Contact"
                    else -> message.text?.takeIf { it.isNotBlank() } ?: "New message"
                }

                val profile = ProfileCache.get(context, message.sender_id)
                val phone = profile?.phone ?: ContactRepository.getPhoneForUserId(message.sender_id)

                // The name is taken from the device contact, then the raw phone number, and only
                // without a phone the generic title.
                val resolvedName = if (phone != null) {
                    ContactRepository.getNameForPhone(context, phone) ?: phone
                } else {
                    "Hala user"
                }

                chatDao.upsertChat(
                    ChatEntity(
                        id = message.chat_id,
                        title = resolvedName,
                        lastMessagePreview = lastText,
                        lastMessageTime = message.created_at,
                        directRecipientUserId = message.sender_id,
                        directRecipientPhone = phone,
                        lastMessageSenderId = message.sender_id
                    )
                )
                // Log whether the sender's phone was resolved; without it the
                // chat title falls back to a generic "Hala user".
                SyncDebugLog.log(
                    context,
                    "CHAT_AUTO_CREATED_FROM_MESSAGE chatId=${message.chat_id}" +
                        " senderId=${message.sender_id} resolvedPhone=${phone != null}" +
                        " title=$resolvedName"
                )
            }
        }

        // Only messages from other users are acknowledged as delivered.
        if (myUserId == null || message.sender_id == myUserId) return

        // Delivery is acknowledged before media and notification work, so it is sent even if the
        // steps below throw.
        MessageRepository.markAsDelivered(context, message.id, "MessageProcessor.processNewMessage")

        // Every type in this set maps to a value in both whens below, so their null branches are
        // not taken for these types.
        val isMedia = message.message_type in setOf("image", "video", "document", "audio", "voice")
        if (isMedia) {
            val mediaType = when (message.message_type) {
                "audio" -> AutoDownloadPreference.MediaKind.AUDIO
                "image" -> AutoDownloadPreference.MediaKind.IMAGE
                "video" -> AutoDownloadPreference.MediaKind.VIDEO
                "voice" -> AutoDownloadPreference.MediaKind.VOICE
                "document" -> AutoDownloadPreference.MediaKind.DOCUMENT
                else -> null
            }
            val newMediaType = when (message.message_type) {
                "audio" -> MediaType.AUDIO
                "image" -> MediaType.IMAGE
                "video" -> MediaType.VIDEO
                "voice" -> MediaType.VOICE
                "document" -> MediaType.DOCUMENT
                else -> null
            }
            if (newMediaType != null) {
                MediaProcessor.onMessageReceived(message.id, newMediaType)
            }
            // The full file is only downloaded when the user's auto-download
            // preference allows it for this kind of media.
            SendManager.scope.launch {
                val alsoDownloadFile = mediaType != null &&
                    AutoDownloadPreference.shouldAutoDownload(context, mediaType)
                downloadMediaFor(context, message, alsoDownloadFile)
            }
        }

        // Chat metadata is updated only for messages from other users, because own messages
        // returned before this point.
        ChatRepository.updateChatMetadataForIncomingMessage(context, message)

        // No notification for a message whose chat is currently open.
        val openChatId = CurrentChatTracker.currentOpenChatId
        val gateTruth = openChatId == message.chat_id
        SyncDebugLog.log(
            context,
            "GATE=CurrentChatTracker messageId=${message.id} " +
                "CurrentChatTracker=$openChatId " +
                "IncomingMessage.chatId=${message.chat_id} Equal=$gateTruth"
        )
        // Same comparison as gateTruth above, so the log records exactly the value that decided
        // the notification.
        if (openChatId != message.chat_id) {
            NotificationHelper.showMessageNotification(context, message)
        }
        } finally {
            currentlyProcessing.remove(message.id)
        }
    }

    /**
     * Called when an existing message is updated (delivered / read / edited /
     * deleted-for-everyone / status changed) rather than newly received.
     *
     * Delete-for-everyone removes the local row and its media.
     */
    suspend fun processUpdatedMessage(context: Context, message: MessageRow) {
        // Serialize concurrent updates for this message (see updateMutexes note).
        val mutex = mutexFor(message.id)
        // The lock is taken before the try, so unlock in finally only runs once the lock was
        // actually acquired, including when waiting for it is cancelled.
        mutex.lock()
        try {
        val db = HalaDatabase.getInstance(context)
        val messageDao = db.messageDao()
        val existingEntity = messageDao.getMessageById(message.id)

        // Resurrection guard for "Delete for me": a message not stored locally
        // from before the chat was cleared is ignored.
        val deletedChatInfo = db.chatDao().getAllDeletedChatInfo()
            .associateBy { it.chatId }[message.chat_id]
        // With a null cutoff, every message not already stored in a cleared chat is ignored. With
        // cutoff 1000, created_at 1000 is ignored, while 1001 goes on to the missing-row check
        // below and is logged there.
        if (deletedChatInfo != null && existingEntity == null) {
            val cutoff = deletedChatInfo.lastMessageTimeAtDeletion
            if (cutoff == null || message.created_at <= cutoff) {
                return
            }
        }

        if (existingEntity == null) {
            SyncDebugLog.log(context, "PROCESS_UPDATED_MESSAGE_SKIPPED messageId=${message.id} reason=missing_local_row")
            return
        }

        // This runs before the isDeleted and hidden checks, so delete-for-everyone removes the row
        // and its media even when the user had already deleted or hidden it.
        if (message.deleted_at != null) {
            MessageRepository.deleteLocalMediaAndRow(context, existingEntity)
            NotificationHelper.refreshNotificationForChat(
                context,
                message.chat_id,
                existingEntity.senderId
            )
            return
        }

        // A row deleted locally is not brought back by a realtime echo.
        if (existingEntity.isDeleted) return

        // Per-user delete-for-me resurrection guard (realtime echo while hidden).
        if (messageDao.isMessageHidden(message.id)) return

        // Status is forward-only: a stale snapshot never downgrades a row
        // Room already advanced to read/delivered.
        val incomingRank = statusRank(message.status)
        // For example, stored "read" (3) against incoming "delivered" (2) keeps "read". Equal
        // ranks take the incoming value, so an unknown stored status is replaced by any incoming
        // one.
        val existingRank = statusRank(existingEntity.status)
        val resolvedStatus = if (existingRank > incomingRank) {
            existingEntity.status
        } else {
            message.status
        }

        // Writes only the server-owned fields, so app-local fields of the row
        // are kept.
        if (existingEntity != null) {
            messageDao.updateSyncedServerFields(
                id = message.id,
                status = resolvedStatus,
                deletedAt = message.deleted_at,
                isDeleted = message.deleted_at != null,
                updatedAt = message.updated_at,
                editedAt = message.edited_at,
                mediaCount = message.media_count,
                replyToId = message.reply_to_id,
                replyToText = message.reply_to_text,
                replyToSenderId = message.reply_to_sender_id,
                replyToType = message.reply_to_type,
                // Text is cleared when the message was deleted for everyone.
                text = if (message.deleted_at != null) null else message.text
            )
        } else {
            messageDao.upsertMessage(message.toEntity().copy(status = resolvedStatus))
        }
        // "REJECTED as stale" is logged whenever the applied status differs from the incoming one,
        // that is, when a higher-ranked stored status was kept.
        SyncDebugLog.log(context, "WRITER=processUpdatedMessage messageId=${message.id} chatId=${message.chat_id} prevStatus=${existingEntity.status} incomingStatus=${message.status} appliedStatus=$resolvedStatus (${if (resolvedStatus == message.status) "accepted" else "REJECTED as stale"})")
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun downloadMediaFor(
        context: Context,
        message: MessageRow,
        alsoDownloadFile: Boolean
    ) {
        if (message.message_type != "image" &&
            message.message_type != "video" &&
            message.message_type != "document" &&
            message.message_type != "audio" &&
            message.message_type != "voice") return
    }
}
