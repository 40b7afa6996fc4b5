package com.evmevik.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChat(chat: ChatEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(chats: List<ChatEntity>)

    @Query("SELECT * FROM chats ORDER BY lastMessageTime DESC")
    fun observeAllChats(): Flow<List<ChatEntity>>

    @Query("SELECT * FROM chats WHERE isArchived = 0 ORDER BY lastMessageTime DESC LIMIT :limit")
    suspend fun getRecentChats(limit: Int): List<ChatEntity>

    @Query("SELECT * FROM chats WHERE id = :chatId LIMIT 1")
    suspend fun getChatById(chatId: String): ChatEntity?

    @Query("SELECT title FROM chats WHERE id = :chatId LIMIT 1")
    fun observeTitleForChat(chatId: String): Flow<String?>

    @Query("SELECT COUNT(*) FROM chats WHERE isPinned = 1")
    suspend fun getPinnedCount(): Int

    @Query("SELECT id FROM chats")
    suspend fun getAllChatIds(): List<String>

    @Query("SELECT COUNT(*) FROM chats")
    suspend fun getChatCount(): Int

    /**
     * A server chat is preferred over a provisional one with the same recipient.
     */
    @Query("SELECT * FROM chats WHERE directRecipientUserId = :otherUserId ORDER BY isProvisional ASC LIMIT 1")
    suspend fun getChatByDirectRecipient(otherUserId: String): ChatEntity?

    @Query("SELECT * FROM chats WHERE directRecipientPhone IS NOT NULL")
    suspend fun getAllChatsWithKnownPhone(): List<ChatEntity>

    @Query("SELECT * FROM locally_deleted_chats")
    suspend fun getAllDeletedChatInfo(): List<LocallyDeletedChatEntity>

    @Query("SELECT * FROM locally_cleared_chats")
    suspend fun getAllClearedChatInfo(): List<LocallyClearedChatEntity>

    /**
     * Provisional chats are kept whatever keepIds holds.
     */
    @Query("DELETE FROM chats WHERE isProvisional = 0 AND id NOT IN (:keepIds)")
    suspend fun deleteChatsNotIn(keepIds: Set<String>)

    @Query("UPDATE chats SET isPinned = :pinned WHERE id = :chatId")
    suspend fun setPinned(chatId: String, pinned: Boolean)

    @Query("UPDATE chats SET isArchived = :archived WHERE id = :chatId")
    suspend fun setArchived(chatId: String, archived: Boolean)

    @Query("UPDATE chats SET title = :title WHERE id = :chatId")
    suspend fun updateChatTitle(chatId: String, title: String)

    @Query("DELETE FROM chats WHERE id = :chatId")
    suspend fun deleteChatById(chatId: String)

    @Query("INSERT OR REPLACE INTO locally_deleted_chats (chatId, lastMessageTimeAtDeletion) VALUES (:chatId, :lastMessageTime)")
    suspend fun markChatDeleted(chatId: String, lastMessageTime: String?)

    @Query("DELETE FROM locally_deleted_chats WHERE chatId = :chatId")
    suspend fun clearDeletedMark(chatId: String)

    @Query("INSERT OR REPLACE INTO locally_cleared_chats (chatId, lastMessageTimeAtClear) VALUES (:chatId, :clearedAt)")
    suspend fun markChatCleared(chatId: String, clearedAt: String?)

    @Query("DELETE FROM locally_cleared_chats WHERE chatId = :chatId")
    suspend fun clearClearedMark(chatId: String)
}
