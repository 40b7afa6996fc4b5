package com.evmevik.app.data.remote.db

import android.content.Context
import com.evmevik.app.data.local.ChatEntity
import com.evmevik.app.data.local.HalaDatabase
import com.evmevik.app.data.remote.SupabaseClient
import com.evmevik.app.util.SyncDebugLog
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.put

object ChatRepository {

    // Emits Unit on every change to the public "messages" table.
    fun subscribeToChatListEvents(): Flow<Unit> = callbackFlow {
        // A random suffix gives each collector its own channel name.
        val channel = SupabaseClient.client.realtime.channel("chatlist-${UUID.randomUUID()}")
        val changeFlow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "messages"
        }
        val job = launch { changeFlow.collect { trySend(Unit) } }
        // Subscribe only after the change flow is declared and being collected.
        channel.subscribe()
        awaitClose {
            job.cancel()
            // Launched because unsubscribe suspends and the awaitClose block cannot.
            launch(NonCancellable) { channel.unsubscribe() }
        }
    }

    /** A person messages can be forwarded to. */
    data class ForwardableUser(val userId: String, val name: String, val phone: String)

    /** The chat list as the last full sync left it. */
    @Volatile
    var lastKnownChatList: List<ChatEntity> = emptyList()

    private val _chatReconciledEvents = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 8)

    /** `<provisional id, server chat id>` each time a provisional chat is merged into the chat it turned out to be. */
    val chatReconciledEvents: SharedFlow<Pair<String, String>> = _chatReconciledEvents

    /** The other user of a one-to-one chat: the sender of its messages who is not [myUserId]. */
    suspend fun getOtherParticipantId(chatId: String, myUserId: String): String? {
        val fromServer = try {
            SupabaseClient.client.from("messages").select {
                filter {
                    eq("chat_id", chatId)
                    neq("sender_id", myUserId)
                }
                limit(1)
            }.decodeList<MessageRow>().firstOrNull()?.sender_id
        } catch (_: Exception) {
            null
        }
        return fromServer ?: lastKnownChatList.firstOrNull { it.id == chatId }?.directRecipientUserId
    }

    /** The stored chat with [otherUserId], or a new provisional one until its first message reaches the server. */
    suspend fun createProvisionalChatLocally(context: Context, otherUserId: String, name: String): String {
        val chatDao = HalaDatabase.getInstance(context).chatDao()
        chatDao.getChatByDirectRecipient(otherUserId)?.let { return it.id }
        val chatId = UUID.randomUUID().toString()
        ensureChatExistsLocally(context, chatId, otherUserId, name)
        return chatId
    }

    /**
     * Stores a provisional row for [chatId] with [otherUserId] unless one exists. Without a
     * [partnerName] the title is the contact name of the user's phone, else the phone, else "Hala user".
     */
    suspend fun ensureChatExistsLocally(context: Context, chatId: String, otherUserId: String, partnerName: String?) {
        val chatDao = HalaDatabase.getInstance(context).chatDao()
        if (chatDao.getChatById(chatId) != null) return
        val phone = ContactRepository.getPhoneForUserId(otherUserId)
        val title = partnerName ?: phone?.let { ContactRepository.getNameForPhone(context, it) ?: it } ?: "Hala user"
        chatDao.upsertChat(
            ChatEntity(
                id = chatId,
                title = title,
                lastMessagePreview = "",
                lastMessageTime = null,
                directRecipientUserId = otherUserId,
                directRecipientPhone = phone,
                isProvisional = true,
                lastMessageSenderId = null
            )
        )
    }

    /**
     * The chat id a message in [chatId] goes to the server with. A provisional chat whose person
     * already has another server chat is merged into it (messages moved, event emitted); one that has none
     * becomes that server chat under its own id.
     */
    suspend fun resolveProvisionalChatIfNeeded(context: Context, chatId: String): String {
        val db = HalaDatabase.getInstance(context)
        val chat = db.chatDao().getChatById(chatId) ?: return chatId
        if (!chat.isProvisional) return chatId
        val canonical = chat.directRecipientUserId?.let { db.chatDao().getChatByDirectRecipient(it) }
            ?.takeIf { !it.isProvisional && it.id != chatId }
        if (canonical == null) {
            db.chatDao().upsertChat(chat.copy(isProvisional = false))
            return chatId
        }
        reconcileProvisionalChat(db, chatId, canonical.id, context)
        _chatReconciledEvents.tryEmit(chatId to canonical.id)
        return canonical.id
    }

    /** Inserts the server row of a message the app built locally; a row already there counts as inserted. */
    suspend fun insertMessage(
        appContext: Context,
        messageId: String,
        chatId: String,
        senderId: String,
        type: String,
        text: String?,
        status: String,
        photoUrlsCount: Int,
    ): Result<Unit> = try {
        try {
            SupabaseClient.client.from("messages").insert(kotlinx.serialization.json.buildJsonObject {
                put("id", messageId)
                put("chat_id", chatId)
                put("sender_id", senderId)
                put("message_type", type)
                put("status", status)
                put("text", text)
                put("media_count", photoUrlsCount)
            })
        } catch (e: Exception) {
            if (!messageExists(messageId)) throw e
        }
        Result.success(Unit)
    } catch (e: Exception) {
        SyncDebugLog.log(appContext, "CHAT_INSERT_MESSAGE_FAILED messageId=$messageId error=${e.message}")
        Result.failure(e)
    }

    /** Records how far the upload of a message's items got. */
    fun markSendProgress(
        appContext: Context,
        messageId: String,
        uploadedItems: Int,
        failedItems: Int,
        totalItems: Int,
        stage: String,
        error: String?,
    ) {
        SyncDebugLog.log(
            appContext,
            "SEND_PROGRESS messageId=$messageId uploaded=$uploadedItems failed=$failedItems total=$totalItems stage=$stage error=$error"
        )
    }

    /** The people of the latest one-to-one chats, newest first. */
    suspend fun getRecentChatForwardTargets(context: Context, userId: String): List<ForwardableUser> =
        HalaDatabase.getInstance(context).chatDao().getRecentChats(RECENT_FORWARD_TARGETS)
            .filter { it.directRecipientUserId != null && it.directRecipientUserId != userId }
            .distinctBy { it.directRecipientUserId }
            .map { ForwardableUser(it.directRecipientUserId!!, it.title, it.directRecipientPhone ?: "") }

    private const val RECENT_FORWARD_TARGETS = 10

    /** Contacts on Hala, by name. */
    fun observeAllOnHalaContacts(context: Context): Flow<List<ForwardableUser>> =
        OnHalaContactsMappedFlow(HalaDatabase.getInstance(context).contactDao().observeAllContacts())

    /** Refreshes the stored phone book and who of it is on Hala. */
    suspend fun syncMobileNumberCache(context: Context) = ContactRepository.syncContacts(context)

    /** Limits are read from the server where they are used (forward picker, Limited contacts); nothing is kept here. */
    suspend fun syncLimitedContacts(context: Context, myUserId: String) {
        SyncDebugLog.log(context, "SYNC_LIMITED_CONTACTS user=$myUserId")
    }

    /** The chat list's line for a message. */
    internal fun previewOf(type: String?, text: String?, deleted: Boolean): String = when {
        deleted -> "This message was deleted"
        type == "image" || type == "photos" -> "Photo"
        type == "video" -> "Video"
        type == "voice" -> "Voice message"
        type == "audio" -> "Audio"
        type == "document" -> "Document"
        type == "contact" -> "Contact"
        else -> text?.takeIf { it.isNotBlank() } ?: "New message"
    }

    /** Puts [message] on its chat's row when it is the chat's newest. */
    suspend fun updateChatMetadataForIncomingMessage(context: Context, message: MessageRow) {
        val chatDao = HalaDatabase.getInstance(context).chatDao()
        val chat = chatDao.getChatById(message.chat_id) ?: return
        val time = normalizeTimestampForStorage(message.created_at)
        val last = chat.lastMessageTime?.let { normalizeTimestampForStorage(it) }
        if (last != null && last > time) return
        chatDao.upsertChat(
            chat.copy(
                lastMessagePreview = previewOf(message.message_type, message.text, message.deleted_at != null),
                lastMessageTime = time,
                lastMessageSenderId = message.sender_id
            )
        )
    }
}
