/*
 * Reads and writes the Room messages table and joins deletion_actions to leave out messages
 * removed with the FOR_ME scope. Observing queries return Flows that re-emit when the queried
 * tables change, while suspend functions give one-shot snapshots. Status strings drive most
 * filtering: SENT and DELIVERED rows from other senders count as unread, PENDING_SYNC and FAILED
 * as pending, and hideMessage marks rows LOCAL_DELETED. updateSyncedServerFields writes server
 * values without touching local media columns, and saveMediaMetadata merges attachment fields
 * without clearing any.
 */
package com.evmevik.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Lists the chat's visible messages oldest first. The correlated subquery adds each message's
     * MESSAGE deletion status as localDeletionStatus, or NULL when it has none. Any FOR_ME action
     * drops the row entirely.
     */
    @Query("""
        SELECT messages.*, 
               (SELECT status FROM deletion_actions WHERE deletion_actions.entityId = messages.id AND deletion_actions.entityType = 'MESSAGE') AS localDeletionStatus
        FROM messages
        WHERE chatId = :chatId 
          AND isDeleted = 0
          AND id NOT IN (SELECT entityId FROM deletion_actions WHERE entityType = 'MESSAGE' AND scope = 'FOR_ME')
        ORDER BY createdAt ASC
    """)
    fun observeMessagesForChat(chatId: String): Flow<List<MessageEntity>>

    /**
     * Uses the same filters as observeMessagesForChat but newest first with LIMIT 1, so it emits
     * null for a chat with no visible messages.
     */
    @Query("""
        SELECT * FROM messages
        WHERE chatId = :chatId
          AND isDeleted = 0
          AND id NOT IN (SELECT entityId FROM deletion_actions WHERE entityType = 'MESSAGE' AND scope = 'FOR_ME')
        ORDER BY createdAt DESC
        LIMIT 1
    """)
    fun observeLatestMessageForChat(chatId: String): Flow<MessageEntity?>

    /**
     * Ignores deletion flags. updatedAt is text, so rows are ordered by string comparison and
     * NULLs sort last; the result is null only when no row has a value.
     */
    @Query("SELECT updatedAt FROM messages WHERE chatId = :chatId ORDER BY updatedAt DESC LIMIT 1")
    suspend fun getLatestUpdatedAt(chatId: String): String?

    @Query("""
        SELECT * FROM messages
        WHERE chatId = :chatId
          AND isDeleted = 0
          AND id NOT IN (SELECT entityId FROM deletion_actions WHERE entityType = 'MESSAGE' AND scope = 'FOR_ME')
        ORDER BY createdAt DESC
        LIMIT 1
    """)
    /**
     * One-shot counterpart of observeLatestMessageForChat, with identical filters.
     */
    suspend fun getLatestMessageForChat(chatId: String): MessageEntity?

    @Query("SELECT id FROM messages WHERE chatId = :chatId AND status IN ('PENDING_SYNC', 'FAILED')")
    suspend fun getPendingMessageIds(chatId: String): List<String>

    /**
     * REPLACE deletes any row with the same id and inserts the new one, so every column, local
     * media paths included, takes the entity's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessage(message: MessageEntity)

    /**
     * Each element is replaced the same way, so a later duplicate id overwrites an earlier one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<MessageEntity>)

    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun deleteMessageById(messageId: String)

    /**
     * Prunes the chat down to keepIds; an empty set matches every row and clears the chat.
     */
    @Query("DELETE FROM messages WHERE chatId = :chatId AND id NOT IN (:keepIds)")
    suspend fun deleteMessagesNotIn(chatId: String, keepIds: Set<String>)

    /**
     * Incoming SENT and DELIVERED rows become READ, the rows the unread queries below count.
     */
    @Query("UPDATE messages SET status = 'READ' WHERE chatId = :chatId AND status IN ('DELIVERED', 'SENT') AND senderId != :myUserId")
    suspend fun markAllAsReadLocally(chatId: String, myUserId: String)

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM messages WHERE id = :messageId")
    suspend fun getMessageById(messageId: String): MessageEntity?

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    suspend fun deleteAllMessagesForChat(chatId: String)

    /**
     * Rows hidden with hideMessage carry status LOCAL_DELETED, so this delete leaves them in
     * place.
     */
    @Query("DELETE FROM messages WHERE id = :messageId AND status != 'LOCAL_DELETED'")
    suspend fun deleteLocalOnly(messageId: String)

    /**
     * Field names match the three selected columns so Room can map each row.
     */
    data class MessageDebugRow(
        val id: String,
        val senderId: String,
        val status: String
    )

    /**
     * Newest ten rows, including deleted and hidden ones.
     */
    @Query("SELECT id, senderId, status FROM messages WHERE chatId = :chatId ORDER BY createdAt DESC LIMIT 10")
    suspend fun getRecentMessageDebugInfo(chatId: String): List<MessageDebugRow>

    /**
     * Moves every message to newChatId. deletion_actions is keyed by message id, so hidden state
     * follows the messages.
     */
    @Query("UPDATE messages SET chatId = :newChatId WHERE chatId = :oldChatId")
    suspend fun reassignChatId(oldChatId: String, newChatId: String)

    /**
     * Uses the same predicate as the unread counts, ordered oldest first; markAllAsReadLocally
     * moves these rows to READ.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND status IN ('DELIVERED', 'SENT') AND senderId != :myUserId ORDER BY createdAt ASC")
    suspend fun getUnreadMessagesForChat(chatId: String, myUserId: String): List<MessageEntity>

    /**
     * Returns incoming rows still in SENT, PENDING_SYNC or FAILED; SENT rows also appear in the
     * unread queries.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND status IN ('SENT', 'PENDING_SYNC', 'FAILED') AND senderId != :myUserId")
    suspend fun getUndeliveredMessagesForChat(chatId: String, myUserId: String): List<MessageEntity>

    /**
     * Applies no isDeleted or deletion_actions filter, so rows flagged deleted but still SENT or
     * DELIVERED are counted.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId AND status IN ('DELIVERED', 'SENT') AND senderId != :myUserId")
    fun observeUnreadCount(chatId: String, myUserId: String): Flow<Int>

    /**
     * Single read of the count that observeUnreadCount emits.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId AND status IN ('DELIVERED', 'SENT') AND senderId != :myUserId")
    suspend fun getUnreadCountSnapshot(chatId: String, myUserId: String): Int

    /**
     * Every chat's messages, newest first, unfiltered.
     */
    @Query("SELECT * FROM messages ORDER BY createdAt DESC")
    suspend fun getAllMessagesDebug(): List<MessageEntity>

    /**
     * Returns the number of rows changed, which is 0 when no message has that id.
     */
    @Query("UPDATE messages SET localMediaPaths = :uri WHERE id = :messageId")
    suspend fun updateDownloadedLocalUri(messageId: String, uri: String): Int

    /**
     * A null uri clears localMediaPaths; paths is stored as one string in allLocalMediaPaths.
     */
    @Query("UPDATE messages SET localMediaPaths = :uri, allLocalMediaPaths = :paths WHERE id = :messageId")
    suspend fun updateDownloadedMediaPaths(messageId: String, uri: String?, paths: String): Int

    /**
     * Overwrites each listed column with its argument, nulls included. Unlike upsertMessage, it
     * leaves local columns such as localMediaPaths and the document and audio fields unchanged.
     */
    @Query("""
        UPDATE messages
        SET status = :status,
            deletedAt = :deletedAt,
            isDeleted = :isDeleted,
            updatedAt = :updatedAt,
            editedAt = :editedAt,
            mediaCount = :mediaCount,
            replyToId = :replyToId,
            replyToText = :replyToText,
            replyToSenderId = :replyToSenderId,
            replyToType = :replyToType,
            text = :text
        WHERE id = :id
    """)
    suspend fun updateSyncedServerFields(
        id: String,
        status: String,
        deletedAt: String?,
        isDeleted: Boolean,
        updatedAt: String?,
        editedAt: String?,
        mediaCount: Int?,
        replyToId: String?,
        replyToText: String?,
        replyToSenderId: String?,
        replyToType: String?,
        text: String?
    )

    /**
     * COALESCE keeps the stored value wherever an argument is null. A call passing only audioUrl
     * therefore changes audioUrl alone, and no field can be cleared through this method.
     */
    @Query("""
        UPDATE messages 
        SET documentUrl = COALESCE(:documentUrl, documentUrl),
            documentName = COALESCE(:documentName, documentName),
            documentSize = COALESCE(:documentSize, documentSize),
            documentMimeType = COALESCE(:documentMimeType, documentMimeType),
            audioUrl = COALESCE(:audioUrl, audioUrl),
            audioFileName = COALESCE(:audioFileName, audioFileName),
            audioDurationSeconds = COALESCE(:audioDurationSeconds, audioDurationSeconds),
            audioFileSize = COALESCE(:audioFileSize, audioFileSize),
            contactName = COALESCE(:contactName, contactName),
            contactPhone = COALESCE(:contactPhone, contactPhone)
        WHERE id = :messageId
    """)
    suspend fun saveMediaMetadata(
        messageId: String,
        documentName: String? = null,
        documentUrl: String? = null,
        documentSize: Long? = null,
        documentMimeType: String? = null,
        audioFileName: String? = null,
        audioUrl: String? = null,
        audioDurationSeconds: Int? = null,
        audioFileSize: Long? = null,
        contactName: String? = null,
        contactPhone: String? = null
    )

    // ── Message Deletion ──────────────────────────────────────────────
    @Query("""
        SELECT entityId FROM deletion_actions 
        WHERE entityType = 'MESSAGE' AND scope = 'FOR_ME'
    """)
    /**
     * Returns ids with any FOR_ME action, whatever its status.
     */
    suspend fun getHiddenMessageIds(): List<String>

    /**
     * Stricter than the list queries: only a CONFIRMED_FOR_ME status counts here, while any FOR_ME
     * action already drops the row from those lists.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM deletion_actions WHERE entityId = :messageId AND entityType = 'MESSAGE' AND scope = 'FOR_ME' AND status = 'CONFIRMED_FOR_ME')")
    suspend fun isMessageHidden(messageId: String): Boolean

    /**
     * Status LOCAL_DELETED takes the row out of the unread, undelivered and pending status sets
     * and shields it from deleteLocalOnly.
     */
    @Query("UPDATE messages SET status = 'LOCAL_DELETED' WHERE id = :messageId")
    suspend fun hideMessage(messageId: String)
}
