package com.evmevik.app.data.remote.db

import android.content.Context
import android.net.Uri
import android.os.Build

import com.evmevik.app.MessageProcessor
import com.evmevik.app.data.local.DownloadJobEntity
import com.evmevik.app.data.local.DownloadState
import com.evmevik.app.data.local.DownloadedGroupMediaEntity
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.data.local.MediaType
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.local.PendingSyncEntity
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.data.remote.db.subscribeToVideoInsertEventsDiagnosticOnly as videoInsertEvents
import com.evmevik.app.util.LocalMediaStorage
import com.evmevik.app.util.NetworkDownloader
import com.evmevik.app.util.SyncDebugLog
import com.evmevik.app.util.UserSession

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime

import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun normalizeTimestampForStorage(raw: String): String = try {
    var s = raw.trim().replace(" ", "T")
    s = s.replace(Regex("\\+00:00$"), "Z")
    s = s.replace(Regex("\\+0000$"), "Z")
    s = s.replace(Regex("\\+00$"), "Z")
    // The first ten characters are the yyyy-MM-dd date, so only a dash after them counts as an
    // offset.
    val hasTimezoneOffset = s.length > 10 && s.substring(10).contains("-")
    // A timestamp with no zone is taken as UTC.
    if (!s.endsWith("Z") && !s.contains("+") && !hasTimezoneOffset) s = "${s}Z"

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val instant = Instant.parse(s)
        // The output always has three-digit milliseconds and a Z suffix.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        fmt.format(Date(instant.toEpochMilli()))
    } else {
        raw
    }
} catch (_: Exception) {
    raw
}

fun MessageRow.toEntity() = MessageEntity(
    id = id,
    chatId = chat_id,
    senderId = sender_id,
    text = if (deleted_at != null) null else text,
    messageType = message_type,
    status = status,
    createdAt = normalizeTimestampForStorage(created_at),
    deletedAt = deleted_at,
    updatedAt = updated_at?.let { normalizeTimestampForStorage(it) },
    voiceUrl = voice_url,
    isDeleted = deleted_at != null,
    replyToId = reply_to_id,
    replyToText = reply_to_text,
    replyToSenderId = reply_to_sender_id,
    replyToType = reply_to_type,
    editedAt = edited_at,
    mediaCount = media_count
)

/**
 * Realtime streams for the `message_deletions` and `message_audio` INSERT
 * channels. Each subscription uses its own uniquely named channel; the
 * `channel(name) { }` builder lambda is kept empty and the
 * `postgresChangeFlow` is registered after the builder returns. Row filtering
 * (such as matching `chat_id`) happens client-side inside the collector.
 */
object MessageRepository {

    @kotlinx.serialization.Serializable
    data class MessageDeletionRow(
        val message_id: String,
        val chat_id: String,
    )

    /**
     * audio_url defaults to null so rows without it still decode.
     */
    @kotlinx.serialization.Serializable
    data class MessageAudioRow(
        val message_id: String,
        val storage_key: String,
        val audio_url: String? = null,
    )

    /**
     * Stream of message_ids deleted in [chatId]. Insert-only on
     * message_deletions. A failed subscribe is logged, not thrown.
     */
    fun subscribeToDeletionEvents(
        chatId: String,
        context: Context,
    ): Flow<String> = callbackFlow {
        val client = SupabaseClient.client
        /**
         * The random suffix gives every call its own channel, so two collectors for the same chat
         * never share or clash on a name.
         */
        val channelName = "deletions-${chatId}-${java.util.UUID.randomUUID()}"
        val channel = client.realtime.channel(channelName) { }
        val changes = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "message_deletions"
        }
        /**
         * The collector is launched and the change flow registered before subscribe(), so inserts
         * arriving just after the channel joins are still delivered.
         */
        val job = launch {
            changes.collect { action ->
                if (action is PostgresAction.Insert) {
                    // A row that fails to decode is skipped without ending the stream.
                    try {
                        val row = action.decodeRecord<MessageDeletionRow>()
                        // Rows from other chats arrive on this channel too and are dropped here.
                        if (row.chat_id == chatId) {
                            trySend(row.message_id)
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }
        try {
            channel.subscribe()
        } catch (e: Exception) {
            SyncDebugLog.log(
                context,
                "DELETION_EVENTS_SUBSCRIBE_FAILED chatId=$chatId error=${e::class.simpleName}: ${e.message}",
            )
        }
        awaitClose {
            job.cancel()
            // unsubscribe() suspends while this block does not, so it runs in a new coroutine.
            launch(NonCancellable) { channel.unsubscribe() }
        }
    }

    /**
     * Diagnostic-only subscriber for every INSERT into `message_audio`, with
     * no chat filter. Emits `<storage_key, message_id>` pairs.
     */
    fun subscribeToAudioInsertEventsDiagnosticOnly(): Flow<Pair<String, String>> =
        callbackFlow {
            val client = SupabaseClient.client
            val channelName = "audio-inserts-diagnostic-${java.util.UUID.randomUUID()}"
            val channel = client.realtime.channel(channelName) { }
            val changes = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                table = "message_audio"
            }
            val job = launch {
                changes.collect { action ->
                    if (action is PostgresAction.Insert) {
                        try {
                            val row = action.decodeRecord<MessageAudioRow>()
                            trySend(row.storage_key to row.message_id)
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            // Unlike the deletion stream, a subscribe failure here propagates and closes the flow.
            channel.subscribe()
            awaitClose {
                job.cancel()
                launch(NonCancellable) { channel.unsubscribe() }
            }
        }

    @kotlinx.serialization.Serializable
    data class MessageImageRow(
        val message_id: String,
        val image_url: String,
    )

    @kotlinx.serialization.Serializable
    data class MessageVideoRow(
        val message_id: String,
        val video_url: String,
    )

    @kotlinx.serialization.Serializable
    data class MessageDocumentRow(
        val message_id: String,
        val document_url: String,
    )

    /** A row of one chat's realtime stream. */
    sealed class MessageEvent {
        data class New(val row: MessageRow) : MessageEvent()
        data class Updated(val row: MessageRow) : MessageEvent()
    }

    /** What a media tile shows: the item, its download job and how far that job got. */
    data class MediaUiState(
        val media: MediaMetadataEntity,
        val downloadJob: DownloadJobEntity?,
        val state: DownloadState,
        val localPath: String?,
        val progressFraction: Float,
    )

    /** Last values read from Room, so a screen shows them on its first frame. */
    val messagesListCache: MutableMap<String, List<MessageEntity>> = ConcurrentHashMap()
    val mediaMetadataListCache: MutableMap<String, List<MediaMetadataEntity>> = ConcurrentHashMap()
    val mediaStateCache: MutableMap<String, MediaUiState> = ConcurrentHashMap()

    /** Emits `<message_id, image_url>` for every row inserted into `message_images`. */
    fun subscribeToImageInsertEventsDiagnosticOnly(): Flow<Pair<String, String>> =
        callbackFlow { this.subscribeToImageInsertEventsDiagnosticOnly() }

    /** Emits `<message_id, video_url>`; the stream is the extension in SubscribeToVideoInsertEventsDiagnosticOnly.kt. */
    fun subscribeToVideoInsertEventsDiagnosticOnly(): Flow<Pair<String, String>> = videoInsertEvents()

    /** Emits `<message_id, document_url>` for every row inserted into `message_documents`. */
    fun subscribeToDocumentInsertEventsDiagnosticOnly(): Flow<Pair<String, String>> =
        callbackFlow { documentInsertEvents() }

    /** Streams [remoteUrl] into [stream]; the byte count, or null when the download failed. */
    suspend fun downloadToStream(context: Context, remoteUrl: String, stream: OutputStream): Long? =
        NetworkDownloader.downloadToStream(context, remoteUrl, stream)

    /** The media item [mediaId] (its remote URL) with its download job; null until its metadata is stored. */
    fun observeMedia(context: Context, mediaId: String, source: String = "observeMedia"): Flow<MediaUiState?> {
        val db = HalaDatabase.getInstance(context)
        val combiner = MediaUiStateCombiner(context, mediaId, source)
        return combine(db.mediaMetadataDao().observeByMediaId(mediaId), db.downloadJobDao().observe(mediaId)) { media, job ->
            combiner(media, job)
        }
    }

    fun getCachedMediaState(mediaId: String): MediaUiState? = mediaStateCache[mediaId]

    fun observeMediaMetadataForMessage(context: Context, messageId: String): Flow<List<MediaMetadataEntity>> {
        val cacher = MediaMetadataListCacher(messageId)
        return HalaDatabase.getInstance(context).mediaMetadataDao().observeAllForMessage(messageId).onEach { cacher(it) }
    }

    fun getCachedMediaMetadataForMessage(messageId: String): List<MediaMetadataEntity> =
        mediaMetadataListCache[messageId].orEmpty()

    fun observeAllDownloadJobs(context: Context, mediaIds: List<String>): Flow<List<DownloadJobEntity>> =
        HalaDatabase.getInstance(context).downloadJobDao().observeAllForMediaIds(mediaIds)

    // ── Media rows of a message and their download jobs ───────────────────────────────────────

    private suspend inline fun <reified T : Any> mediaRows(table: String, messageId: String): List<T> = try {
        SupabaseClient.client.from(table).select { filter { eq("message_id", messageId) } }.decodeList<T>()
    } catch (e: Exception) {
        emptyList()
    }

    suspend fun getImagesForMessage(messageId: String): List<String> =
        mediaRows<NewImageRowInsert>("message_images", messageId).sortedBy { it.position }.map { it.image_url }

    suspend fun getVideosForMessage(messageId: String): List<String> =
        mediaRows<NewVideoRowInsert>("message_videos", messageId).sortedBy { it.position }.map { it.videoUrl }

    suspend fun getDocumentForMessage(messageId: String): MessageDocumentRow? =
        mediaRows<MessageDocumentRow>("message_documents", messageId).firstOrNull()

    suspend fun getAudioForMessage(messageId: String): NewAudioRowInsert? =
        mediaRows<NewAudioRowInsert>("message_audio", messageId).firstOrNull()

    suspend fun getContactForMessage(messageId: String): NewContactRowInsert? =
        mediaRows<NewContactRowInsert>("message_contacts", messageId).firstOrNull()

    private fun epochMillis(timestamp: String): Long =
        runCatching { Instant.parse(normalizeTimestampForStorage(timestamp)).toEpochMilli() }.getOrDefault(0L)

    /** Stores each item's metadata and a NOT_DOWNLOADED job, leaving items already stored as they are. */
    private suspend fun saveMediaJobs(context: Context, items: List<MediaMetadataEntity>) {
        val db = HalaDatabase.getInstance(context)
        for (item in items) {
            // Replacing a stored row would drop its download job with it (foreign key cascade).
            if (db.mediaMetadataDao().getByMediaId(item.mediaId) == null) db.mediaMetadataDao().upsert(item)
            db.downloadJobDao().insertIfAbsent(
                DownloadJobEntity(item.mediaId, DownloadState.NOT_DOWNLOADED, null, 0L, item.sizeBytes ?: 0L, 0, System.currentTimeMillis())
            )
        }
    }

    suspend fun createImageMediaJobs(context: Context, messageId: String, createdAt: String) = saveMediaJobs(context,
        mediaRows<NewImageRowInsert>("message_images", messageId).map {
            MediaMetadataEntity(it.image_url, messageId, MediaType.IMAGE, "image/jpeg", null, it.size_bytes,
                it.width, it.height, null, it.thumbnail_url, it.image_url, epochMillis(createdAt))
        })

    suspend fun createVideoMediaJobs(context: Context, messageId: String, createdAt: String) = saveMediaJobs(context,
        mediaRows<NewVideoRowInsert>("message_videos", messageId).map {
            MediaMetadataEntity(it.videoUrl, messageId, MediaType.VIDEO, "video/mp4", null, it.sizeBytes,
                it.width, it.height, it.durationMs, it.thumbnailUrl, it.videoUrl, epochMillis(createdAt))
        })

    suspend fun createDocumentMediaJobs(context: Context, messageId: String, createdAt: String) = saveMediaJobs(context,
        mediaRows<NewDocumentRowInsert>("message_documents", messageId).map {
            MediaMetadataEntity(it.document_url, messageId, MediaType.DOCUMENT, it.mime_type, it.document_name,
                it.document_size, remoteUrl = it.document_url, messageCreatedAt = epochMillis(createdAt))
        })

    suspend fun createAudioMediaJobs(context: Context, messageId: String, createdAt: String) = saveMediaJobs(context,
        mediaRows<NewAudioRowInsert>("message_audio", messageId).map {
            MediaMetadataEntity(it.audio_url, messageId, MediaType.AUDIO, it.mime_type, it.file_name, it.file_size,
                durationMs = it.duration_seconds?.let { s -> s * 1000L }, remoteUrl = it.audio_url,
                messageCreatedAt = epochMillis(createdAt))
        })

    suspend fun createVoiceMediaJobs(context: Context, messageId: String, audioPath: String, createdAt: String) =
        saveMediaJobs(context, listOf(
            MediaMetadataEntity(audioPath, messageId, MediaType.VOICE, "audio/mp4", null, null,
                remoteUrl = audioPath, messageCreatedAt = epochMillis(createdAt))
        ))

    // ── Items of a media group saved one by one ───────────────────────────────────────────────

    /** Saves one item of a group to the device; "SKIPPED…" when a saved copy is still there. */
    suspend fun ensureSingleGroupItemDownloaded(
        context: Context,
        messageId: String,
        kind: String,
        url: String,
        index: Int,
    ): String {
        if (getVerifiedGroupItemLocalUri(context, messageId, url).isNotEmpty()) return "SKIPPED already saved"
        addToGroupDownloads(messageId)
        try {
            val streamed = Ref.LongRef()
            val write = SingleGroupItemSaveResult(context, url, streamed)
            val name = "${messageId}_$index." + if (kind == "video") "mp4" else "jpg"
            val result = if (kind == "video") LocalMediaStorage.saveVideo(context, name) { write(it) }
            else LocalMediaStorage.saveImage(context, name) { write(it) }
            return when (result) {
                is LocalMediaStorage.SaveResult.Success -> {
                    HalaDatabase.getInstance(context).downloadedGroupMediaDao()
                        .upsert(DownloadedGroupMediaEntity(messageId, url, result.uri.toString()))
                    "SUCCESS bytes=${streamed.element}"
                }
                is LocalMediaStorage.SaveResult.Failure -> "FAILED ${result.reason}"
            }
        } finally {
            removeFromGroupDownloads(messageId)
        }
    }

    /** The saved copy of a group item, or "" when none is stored or its file is gone. */
    suspend fun getVerifiedGroupItemLocalUri(context: Context, messageId: String, url: String): String {
        val dao = HalaDatabase.getInstance(context).downloadedGroupMediaDao()
        val uri = dao.getLocalUri(messageId, url) ?: return ""
        if (localCopyExists(context, uri)) return uri
        dao.delete(messageId, url)
        return ""
    }

    private fun localCopyExists(context: Context, uri: String): Boolean = try {
        if (uri.startsWith("content://")) {
            context.contentResolver.openInputStream(Uri.parse(uri))?.use { true } ?: false
        } else {
            File(Uri.parse(uri).path ?: uri).exists()
        }
    } catch (_: Exception) {
        false
    }

    private fun deleteLocalCopy(context: Context, uri: String) {
        try {
            if (uri.startsWith("content://")) context.contentResolver.delete(Uri.parse(uri), null, null)
            else File(Uri.parse(uri).path ?: uri).delete()
        } catch (_: Exception) {
        }
    }

    /** Removes a message's saved media files, its media rows and download jobs, and the row itself. */
    suspend fun deleteLocalMediaAndRow(context: Context, message: MessageEntity) {
        val db = HalaDatabase.getInstance(context)
        val media = db.mediaMetadataDao().getAllForMessage(message.id)
        val jobPaths = db.downloadJobDao().getAllForMediaIds(media.map { it.mediaId }).mapNotNull { it.localPath }
        val groupCopies = db.downloadedGroupMediaDao().getAllForMessage(message.id).map { it.localUri }
        val paths = listOfNotNull(message.localSavedUri, message.localMediaPaths) +
            message.allLocalMediaPaths?.split(',').orEmpty() + jobPaths + groupCopies
        paths.filter { it.isNotBlank() }.distinct().forEach { deleteLocalCopy(context, it) }
        db.downloadedGroupMediaDao().deleteAllForMessage(message.id)
        // Deleting the metadata deletes its download jobs too (foreign key cascade).
        db.mediaMetadataDao().deleteAllForMessage(message.id)
        db.messageDao().deleteMessageById(message.id)
        media.forEach { mediaStateCache.remove(it.mediaId) }
        mediaMetadataListCache.remove(message.id)
    }

    // ── Status, edit, delete, forward ─────────────────────────────────────────────────────────

    /** Moves the stored rows of [ids] to [status]; a row already further along keeps its status. */
    private suspend fun advanceLocalStatus(context: Context, ids: List<String>, status: String) {
        val dao = HalaDatabase.getInstance(context).messageDao()
        for (id in ids) {
            val row = dao.getMessageById(id) ?: continue
            // Only the server's fields are written: a send or a download may change the local ones meanwhile.
            if (MessageProcessor.statusRank(row.status ?: "") < MessageProcessor.statusRank(status)) dao.updateSyncedServerFields(row.id, status, row.deletedAt, row.isDeleted,
                row.updatedAt, row.editedAt, row.mediaCount, row.replyToId, row.replyToText, row.replyToSenderId, row.replyToType, row.text)
        }
    }

    /** Sets [status] on the server rows of [ids] that are still at [from]; status never goes back. */
    private suspend fun markStatus(context: Context, ids: List<String>, status: String, from: List<String>, tag: String) {
        if (ids.isEmpty()) return
        advanceLocalStatus(context, ids, status)
        try {
            SupabaseClient.client.from("messages").update(buildJsonObject { put("status", status) }) {
                filter {
                    isIn("id", ids)
                    isIn("status", from)
                }
            }
        } catch (e: Exception) {
            SyncDebugLog.log(context, "MARK_STATUS_FAILED status=$status count=${ids.size} tag=$tag error=${e.message}")
        }
    }

    suspend fun markAsDelivered(context: Context, messageId: String, tag: String) =
        markStatus(context, listOf(messageId), "delivered", listOf("sent"), tag)

    suspend fun markMessagesDelivered(context: Context, messageIds: List<String>, tag: String) =
        markStatus(context, messageIds, "delivered", listOf("sent"), tag)

    suspend fun markMessagesRead(context: Context, messageIds: List<String>, tag: String) =
        markStatus(context, messageIds, "read", listOf("sent", "delivered"), tag)

    private suspend fun pushDelete(messageId: String) {
        SupabaseClient.client.from("messages").update(buildJsonObject {
            put("deleted_at", Instant.now().toString())
            put("text", null as String?)
        }) { filter { eq("id", messageId) } }
    }

    private suspend fun pushEdit(messageId: String, text: String?, editedAt: String?) {
        SupabaseClient.client.from("messages").update(buildJsonObject {
            put("text", text)
            put("edited_at", editedAt)
        }) { filter { eq("id", messageId) } }
    }

    /** Deletes [message] here and on the server; when the server is out of reach the delete waits in the pending queue. */
    suspend fun deleteForEveryone(context: Context, message: MessageEntity): String {
        deleteLocalMediaAndRow(context, message)
        return try {
            pushDelete(message.id)
            "SUCCESS"
        } catch (e: Exception) {
            HalaDatabase.getInstance(context).pendingSyncDao().enqueue(PendingSyncEntity(message.id, "delete_for_everyone"))
            "PARTIAL: deleted on this device, the others will follow when online (${e::class.simpleName})"
        }
    }

    /** Changes [message]'s text here and on the server; when the server is out of reach the edit waits in the pending queue. */
    suspend fun editMessage(context: Context, message: MessageEntity, newText: String): String {
        val edited = message.copy(text = newText, editedAt = Instant.now().toString())
        HalaDatabase.getInstance(context).messageDao().upsertMessage(edited)
        return try {
            pushEdit(message.id, newText, edited.editedAt)
            "SUCCESS"
        } catch (e: Exception) {
            HalaDatabase.getInstance(context).pendingSyncDao().enqueue(PendingSyncEntity(message.id, "edit"))
            "Edited on this device; it will reach the chat when online (${e::class.simpleName})"
        }
    }

    /** Sends the queued deletes and edits; each one leaves the queue once the server took it. */
    suspend fun retryPendingSyncOperations(context: Context) {
        val db = HalaDatabase.getInstance(context)
        val dao = db.pendingSyncDao()
        for (op in dao.getAllPending()) {
            try {
                when (op.operation) {
                    "delete_for_everyone" -> pushDelete(op.messageId)
                    "edit" -> db.messageDao().getMessageById(op.messageId)?.let { pushEdit(it.id, it.text, it.editedAt) }
                }
                dao.confirm(op.messageId, op.operation)
            } catch (e: Exception) {
                dao.recordAttempt(op.messageId, op.operation, System.currentTimeMillis())
            }
        }
    }

    /** Sends a copy of [message], with its media rows, into [chatId] under the id [forwardId], as that chat's last message. */
    suspend fun forwardMessage(
        context: Context,
        chatId: String,
        myUserId: String?,
        message: MessageEntity,
        forwardId: String,
    ): String {
        if (myUserId == null) return "FAILED: not signed in"
        return try {
            val targetChatId = ChatRepository.resolveProvisionalChatIfNeeded(context, chatId)
            val copy = MessageEntity(forwardId, targetChatId, myUserId, message.text, message.messageType, "sent",
                normalizeTimestampForStorage(Instant.now().toString()), null, voiceUrl = message.voiceUrl,
                isPending = true, mediaCount = message.mediaCount)
            val dao = HalaDatabase.getInstance(context).messageDao()
            dao.upsertMessage(copy)
            ChatRepository.updateChatMetadataForIncomingMessage(context,
                MessageRow(forwardId, targetChatId, myUserId, message.text, message.messageType, created_at = copy.createdAt))
            val row = buildJsonObject {
                put("id", forwardId)
                put("chat_id", targetChatId)
                put("sender_id", myUserId)
                put("message_type", message.messageType ?: "text")
                put("status", "sent")
                message.text?.let { put("text", it) }
                message.voiceUrl?.let { put("voice_url", it) }
                message.mediaCount?.let { put("media_count", it) }
            }
            SupabaseClient.client.from("messages").insert(row)
            for (table in listOf("message_images", "message_videos", "message_audio", "message_documents", "message_contacts")) {
                val rows = mediaRows<JsonObject>(table, message.id)
                if (rows.isEmpty()) continue
                SupabaseClient.client.from(table).insert(kotlinx.serialization.json.JsonArray(rows.map {
                    JsonObject(it - "id" - "created_at" + ("message_id" to JsonPrimitive(forwardId)))
                }))
            }
            dao.upsertMessage(copy.copy(isPending = false))
            "SUCCESS"
        } catch (e: Exception) {
            "FAILED: ${e::class.simpleName}: ${e.message}"
        }
    }

    // ── Catch-up with the server ──────────────────────────────────────────────────────────────

    private suspend fun myUserId(context: Context): String? =
        SupabaseClient.client.auth.currentUserOrNull()?.id ?: UserSession.getCachedUserId(context)

    /** The chats this user deleted, as the server keeps them for every install (chat id and when). */
    private suspend fun deletedChatTombstones(myUserId: String): List<DeletedChatRow> = try {
        SupabaseClient.client.from("deleted_chats_by_user").select { filter { eq("user_id", myUserId) } }.decodeList<DeletedChatRow>()
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * Writes server rows into Room through the realtime rows' receive path (MessageProcessor): a new
     * row is stored with its chat, receipt, media and notification, a changed one gets its server
     * fields or is deleted with its media. Beyond that the sync keeps out hidden rows and rows from
     * before a delete or clear of their chat (this install's, or a delete the server's tombstones
     * tell of), stores the chat of a row this user sent for the other participant, and puts each row
     * on its chat's line.
     */
    private suspend fun applyServerMessages(context: Context, rows: List<MessageRow>, myUserId: String) {
        val db = HalaDatabase.getInstance(context)
        val messageDao = db.messageDao()
        val chatDao = db.chatDao()
        val localDeletes = chatDao.getAllDeletedChatInfo().associate { it.chatId to it.lastMessageTimeAtDeletion }
        for (tombstone in deletedChatTombstones(myUserId)) {
            val deletedAt = normalizeTimestampForStorage(tombstone.deleted_at)
            if ((localDeletes[tombstone.chat_id] ?: "") < deletedAt) chatDao.markChatDeleted(tombstone.chat_id, deletedAt)
        }
        val cutoffs = chatDao.getAllDeletedChatInfo().associate { it.chatId to it.lastMessageTimeAtDeletion } +
            chatDao.getAllClearedChatInfo().associate { it.chatId to it.lastMessageTimeAtClear }
        for (row in rows) {
            val createdAt = normalizeTimestampForStorage(row.created_at)
            if (row.chat_id in cutoffs && cutoffs[row.chat_id].let { it == null || createdAt <= it }) continue
            if (messageDao.isMessageHidden(row.id)) continue
            val existing = messageDao.getMessageById(row.id)
            if (row.deleted_at != null) {
                if (existing != null) MessageProcessor.processUpdatedMessage(context, row)
                continue
            }
            if (existing == null) {
                if (row.sender_id == myUserId && chatDao.getChatById(row.chat_id) == null) {
                    val other = rows.firstOrNull { it.chat_id == row.chat_id && it.sender_id != myUserId }?.sender_id
                        ?: ChatRepository.getOtherParticipantId(row.chat_id, myUserId) ?: continue
                    ChatRepository.ensureChatExistsLocally(context, row.chat_id, other, null)
                }
                MessageProcessor.processNewMessage(context, row, myUserId, MessageProcessor.Source.Realtime)
            } else if (listOf(existing.status, existing.text, existing.editedAt) != listOf(row.status, row.text, row.edited_at)) {
                MessageProcessor.processUpdatedMessage(context, row)
            }
            ChatRepository.updateChatMetadataForIncomingMessage(context, row)
        }
    }

    private suspend fun serverMessages(chatId: String?): List<MessageRow> =
        SupabaseClient.client.from("messages").select {
            chatId?.let { filter { eq("chat_id", it) } }
            order("created_at", Order.ASCENDING)
        }.decodeList<MessageRow>()

    /** Brings every chat the server shows this user up to date in Room. */
    suspend fun syncAllChats(context: Context, reason: String) {
        val myId = myUserId(context) ?: return
        try {
            applyServerMessages(context, serverMessages(null), myId)
            updateLastKnownChatList(HalaDatabase.getInstance(context).chatDao().observeAllChats().first())
            SyncDebugLog.log(context, "SYNC_ALL_CHATS_DONE reason=$reason")
        } catch (e: Exception) {
            SyncDebugLog.log(context, "SYNC_ALL_CHATS_FAILED reason=$reason error=${e::class.simpleName}: ${e.message}")
        }
    }

    /** Brings one chat up to date in Room and returns its messages as the chat shows them. */
    suspend fun getMessages(context: Context, chatId: String): List<MessageEntity> {
        myUserId(context)?.let { applyServerMessages(context, serverMessages(chatId), it) }
        val list = HalaDatabase.getInstance(context).messageDao().observeMessagesForChat(chatId).first()
        MessagesListCacher(chatId)(list)
        return list
    }

    /** Removes the rows of [chatId] that were deleted for everyone while no realtime event reached this device. */
    suspend fun applyMissedDeletions(context: Context, chatId: String) {
        val deletedIds = serverMessages(chatId).filter { it.deleted_at != null }.map { it.id } + try {
            SupabaseClient.client.from("message_deletions").select { filter { eq("chat_id", chatId) } }
                .decodeList<MessageDeletionRow>().map { it.message_id }
        } catch (_: Exception) {
            emptyList()
        }
        val dao = HalaDatabase.getInstance(context).messageDao()
        for (id in deletedIds.distinct()) dao.getMessageById(id)?.let { deleteLocalMediaAndRow(context, it) }
    }
}
