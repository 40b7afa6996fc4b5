package com.evmevik.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST"])
public class HalaDatabase_Impl : HalaDatabase() {
  private val _pendingSyncDao: Lazy<PendingSyncDao> = lazy {
    PendingSyncDao_Impl(this)
  }

  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _downloadedGroupMediaDao: Lazy<DownloadedGroupMediaDao> = lazy {
    DownloadedGroupMediaDao_Impl(this)
  }

  private val _mediaMetadataDao: Lazy<MediaMetadataDao> = lazy {
    MediaMetadataDao_Impl(this)
  }

  private val _downloadJobDao: Lazy<DownloadJobDao> = lazy {
    DownloadJobDao_Impl(this)
  }

  private val _sendItemDao: Lazy<SendItemDao> = lazy {
    SendItemDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "5a558692e08fdef348a8080808f1aeca", "d914544310e9e5e6b5445e41a479852f") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `lastMessagePreview` TEXT NOT NULL, `lastMessageTime` TEXT, `isPinned` INTEGER NOT NULL, `isArchived` INTEGER NOT NULL, `directRecipientUserId` TEXT, `directRecipientPhone` TEXT, `isProvisional` INTEGER NOT NULL, `lastMessageSenderId` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `chatId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `text` TEXT, `messageType` TEXT, `status` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `deletedAt` TEXT, `updatedAt` TEXT, `voiceUrl` TEXT, `isPending` INTEGER NOT NULL, `localMediaPaths` TEXT, `documentName` TEXT, `documentUrl` TEXT, `documentSize` INTEGER, `documentMimeType` TEXT, `audioFileName` TEXT, `audioUrl` TEXT, `audioDurationSeconds` INTEGER, `audioFileSize` INTEGER, `contactName` TEXT, `contactPhone` TEXT, `localSavedUri` TEXT, `allLocalMediaPaths` TEXT, `isDeleted` INTEGER NOT NULL, `replyToId` TEXT, `replyToText` TEXT, `replyToSenderId` TEXT, `replyToType` TEXT, `editedAt` TEXT, `mediaCount` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chatId_updatedAt` ON `messages` (`chatId`, `updatedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`phone` TEXT NOT NULL, `name` TEXT NOT NULL, `userId` TEXT, `isOnHala` INTEGER NOT NULL, PRIMARY KEY(`phone`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `hidden_messages` (`messageId` TEXT NOT NULL, PRIMARY KEY(`messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `locally_deleted_chats` (`chatId` TEXT NOT NULL, `lastMessageTimeAtDeletion` TEXT, PRIMARY KEY(`chatId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `locally_cleared_chats` (`chatId` TEXT NOT NULL, `lastMessageTimeAtClear` TEXT, PRIMARY KEY(`chatId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_sync_operations` (`messageId` TEXT NOT NULL, `operation` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `lastAttemptAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`messageId`, `operation`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `downloaded_group_media` (`messageId` TEXT NOT NULL, `remoteUrl` TEXT NOT NULL, `localUri` TEXT NOT NULL, PRIMARY KEY(`messageId`, `remoteUrl`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_metadata` (`mediaId` TEXT NOT NULL, `messageId` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `mimeType` TEXT, `fileName` TEXT, `sizeBytes` INTEGER, `width` INTEGER, `height` INTEGER, `durationMs` INTEGER, `thumbnailUrl` TEXT, `remoteUrl` TEXT NOT NULL, `messageCreatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_metadata_messageId` ON `media_metadata` (`messageId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `download_job` (`mediaId` TEXT NOT NULL, `state` TEXT NOT NULL, `localPath` TEXT, `progressBytes` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `media_metadata`(`mediaId`) ON UPDATE CASCADE ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_download_job_state` ON `download_job` (`state`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `send_item` (`itemId` TEXT NOT NULL, `messageId` TEXT NOT NULL, `index` INTEGER NOT NULL, `mediaType` TEXT NOT NULL, `localFilePath` TEXT NOT NULL, `state` TEXT NOT NULL, `remoteUrl` TEXT, `thumbnailUrl` TEXT, `sizeBytes` INTEGER, `width` INTEGER, `height` INTEGER, `durationMs` INTEGER, `fileName` TEXT, `mimeType` TEXT, `uploadedBytes` INTEGER, `retryCount` INTEGER NOT NULL, `lastError` TEXT, `textContent` TEXT, `updatedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`itemId`), FOREIGN KEY(`messageId`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_send_item_messageId` ON `send_item` (`messageId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_send_item_state` ON `send_item` (`state`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5a558692e08fdef348a8080808f1aeca')")
      }

      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `chats`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `hidden_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `locally_deleted_chats`")
        connection.execSQL("DROP TABLE IF EXISTS `locally_cleared_chats`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_sync_operations`")
        connection.execSQL("DROP TABLE IF EXISTS `downloaded_group_media`")
        connection.execSQL("DROP TABLE IF EXISTS `media_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `download_job`")
        connection.execSQL("DROP TABLE IF EXISTS `send_item`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsChats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChats.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("lastMessagePreview", TableInfo.Column("lastMessagePreview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("lastMessageTime", TableInfo.Column("lastMessageTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("isPinned", TableInfo.Column("isPinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("isArchived", TableInfo.Column("isArchived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("directRecipientUserId", TableInfo.Column("directRecipientUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("directRecipientPhone", TableInfo.Column("directRecipientPhone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("isProvisional", TableInfo.Column("isProvisional", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("lastMessageSenderId", TableInfo.Column("lastMessageSenderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChats: TableInfo = TableInfo("chats", _columnsChats, _foreignKeysChats, _indicesChats)
        val _existingChats: TableInfo = read(connection, "chats")
        if (!_infoChats.equals(_existingChats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chats(com.evmevik.app.data.local.ChatEntity).
              | Expected:
              |""".trimMargin() + _infoChats + """
              |
              | Found:
              |""".trimMargin() + _existingChats)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("messageType", TableInfo.Column("messageType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deletedAt", TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("voiceUrl", TableInfo.Column("voiceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isPending", TableInfo.Column("isPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localMediaPaths", TableInfo.Column("localMediaPaths", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("documentName", TableInfo.Column("documentName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("documentUrl", TableInfo.Column("documentUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("documentSize", TableInfo.Column("documentSize", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("documentMimeType", TableInfo.Column("documentMimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("audioFileName", TableInfo.Column("audioFileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("audioUrl", TableInfo.Column("audioUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("audioDurationSeconds", TableInfo.Column("audioDurationSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("audioFileSize", TableInfo.Column("audioFileSize", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("contactName", TableInfo.Column("contactName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("contactPhone", TableInfo.Column("contactPhone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localSavedUri", TableInfo.Column("localSavedUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("allLocalMediaPaths", TableInfo.Column("allLocalMediaPaths", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToId", TableInfo.Column("replyToId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToText", TableInfo.Column("replyToText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToSenderId", TableInfo.Column("replyToSenderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToType", TableInfo.Column("replyToType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("editedAt", TableInfo.Column("editedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("mediaCount", TableInfo.Column("mediaCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_chatId_updatedAt", false, listOf("chatId", "updatedAt"), listOf("ASC", "ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.evmevik.app.data.local.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContacts.put("phone", TableInfo.Column("phone", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("userId", TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isOnHala", TableInfo.Column("isOnHala", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(com.evmevik.app.data.local.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        val _columnsHiddenMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHiddenMessages.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHiddenMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHiddenMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHiddenMessages: TableInfo = TableInfo("hidden_messages", _columnsHiddenMessages, _foreignKeysHiddenMessages, _indicesHiddenMessages)
        val _existingHiddenMessages: TableInfo = read(connection, "hidden_messages")
        if (!_infoHiddenMessages.equals(_existingHiddenMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |hidden_messages(com.evmevik.app.data.local.HiddenMessageEntity).
              | Expected:
              |""".trimMargin() + _infoHiddenMessages + """
              |
              | Found:
              |""".trimMargin() + _existingHiddenMessages)
        }
        val _columnsLocallyDeletedChats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocallyDeletedChats.put("chatId", TableInfo.Column("chatId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocallyDeletedChats.put("lastMessageTimeAtDeletion", TableInfo.Column("lastMessageTimeAtDeletion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocallyDeletedChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocallyDeletedChats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocallyDeletedChats: TableInfo = TableInfo("locally_deleted_chats", _columnsLocallyDeletedChats, _foreignKeysLocallyDeletedChats, _indicesLocallyDeletedChats)
        val _existingLocallyDeletedChats: TableInfo = read(connection, "locally_deleted_chats")
        if (!_infoLocallyDeletedChats.equals(_existingLocallyDeletedChats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |locally_deleted_chats(com.evmevik.app.data.local.LocallyDeletedChatEntity).
              | Expected:
              |""".trimMargin() + _infoLocallyDeletedChats + """
              |
              | Found:
              |""".trimMargin() + _existingLocallyDeletedChats)
        }
        val _columnsLocallyClearedChats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocallyClearedChats.put("chatId", TableInfo.Column("chatId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocallyClearedChats.put("lastMessageTimeAtClear", TableInfo.Column("lastMessageTimeAtClear", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocallyClearedChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocallyClearedChats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocallyClearedChats: TableInfo = TableInfo("locally_cleared_chats", _columnsLocallyClearedChats, _foreignKeysLocallyClearedChats, _indicesLocallyClearedChats)
        val _existingLocallyClearedChats: TableInfo = read(connection, "locally_cleared_chats")
        if (!_infoLocallyClearedChats.equals(_existingLocallyClearedChats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |locally_cleared_chats(com.evmevik.app.data.local.LocallyClearedChatEntity).
              | Expected:
              |""".trimMargin() + _infoLocallyClearedChats + """
              |
              | Found:
              |""".trimMargin() + _existingLocallyClearedChats)
        }
        val _columnsPendingSyncOperations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingSyncOperations.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOperations.put("operation", TableInfo.Column("operation", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOperations.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOperations.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOperations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingSyncOperations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingSyncOperations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingSyncOperations: TableInfo = TableInfo("pending_sync_operations", _columnsPendingSyncOperations, _foreignKeysPendingSyncOperations, _indicesPendingSyncOperations)
        val _existingPendingSyncOperations: TableInfo = read(connection, "pending_sync_operations")
        if (!_infoPendingSyncOperations.equals(_existingPendingSyncOperations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_sync_operations(com.evmevik.app.data.local.PendingSyncEntity).
              | Expected:
              |""".trimMargin() + _infoPendingSyncOperations + """
              |
              | Found:
              |""".trimMargin() + _existingPendingSyncOperations)
        }
        val _columnsDownloadedGroupMedia: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDownloadedGroupMedia.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadedGroupMedia.put("remoteUrl", TableInfo.Column("remoteUrl", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadedGroupMedia.put("localUri", TableInfo.Column("localUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownloadedGroupMedia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownloadedGroupMedia: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDownloadedGroupMedia: TableInfo = TableInfo("downloaded_group_media", _columnsDownloadedGroupMedia, _foreignKeysDownloadedGroupMedia, _indicesDownloadedGroupMedia)
        val _existingDownloadedGroupMedia: TableInfo = read(connection, "downloaded_group_media")
        if (!_infoDownloadedGroupMedia.equals(_existingDownloadedGroupMedia)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |downloaded_group_media(com.evmevik.app.data.local.DownloadedGroupMediaEntity).
              | Expected:
              |""".trimMargin() + _infoDownloadedGroupMedia + """
              |
              | Found:
              |""".trimMargin() + _existingDownloadedGroupMedia)
        }
        val _columnsMediaMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaMetadata.put("mediaId", TableInfo.Column("mediaId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("messageId", TableInfo.Column("messageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("width", TableInfo.Column("width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("height", TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("remoteUrl", TableInfo.Column("remoteUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaMetadata.put("messageCreatedAt", TableInfo.Column("messageCreatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMediaMetadata.add(TableInfo.Index("index_media_metadata_messageId", false, listOf("messageId"), listOf("ASC")))
        val _infoMediaMetadata: TableInfo = TableInfo("media_metadata", _columnsMediaMetadata, _foreignKeysMediaMetadata, _indicesMediaMetadata)
        val _existingMediaMetadata: TableInfo = read(connection, "media_metadata")
        if (!_infoMediaMetadata.equals(_existingMediaMetadata)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |media_metadata(com.evmevik.app.data.local.MediaMetadataEntity).
              | Expected:
              |""".trimMargin() + _infoMediaMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingMediaMetadata)
        }
        val _columnsDownloadJob: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDownloadJob.put("mediaId", TableInfo.Column("mediaId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadJob.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadJob.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadJob.put("progressBytes", TableInfo.Column("progressBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadJob.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadJob.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadJob.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownloadJob: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDownloadJob.add(TableInfo.ForeignKey("media_metadata", "CASCADE", "CASCADE", listOf("mediaId"), listOf("mediaId")))
        val _indicesDownloadJob: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDownloadJob.add(TableInfo.Index("index_download_job_state", false, listOf("state"), listOf("ASC")))
        val _infoDownloadJob: TableInfo = TableInfo("download_job", _columnsDownloadJob, _foreignKeysDownloadJob, _indicesDownloadJob)
        val _existingDownloadJob: TableInfo = read(connection, "download_job")
        if (!_infoDownloadJob.equals(_existingDownloadJob)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |download_job(com.evmevik.app.data.local.DownloadJobEntity).
              | Expected:
              |""".trimMargin() + _infoDownloadJob + """
              |
              | Found:
              |""".trimMargin() + _existingDownloadJob)
        }
        val _columnsSendItem: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSendItem.put("itemId", TableInfo.Column("itemId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("messageId", TableInfo.Column("messageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("index", TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("localFilePath", TableInfo.Column("localFilePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("remoteUrl", TableInfo.Column("remoteUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("width", TableInfo.Column("width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("height", TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("uploadedBytes", TableInfo.Column("uploadedBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("textContent", TableInfo.Column("textContent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSendItem.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSendItem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSendItem.add(TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION", listOf("messageId"), listOf("id")))
        val _indicesSendItem: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSendItem.add(TableInfo.Index("index_send_item_messageId", false, listOf("messageId"), listOf("ASC")))
        _indicesSendItem.add(TableInfo.Index("index_send_item_state", false, listOf("state"), listOf("ASC")))
        val _infoSendItem: TableInfo = TableInfo("send_item", _columnsSendItem, _foreignKeysSendItem, _indicesSendItem)
        val _existingSendItem: TableInfo = read(connection, "send_item")
        if (!_infoSendItem.equals(_existingSendItem)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |send_item(com.evmevik.app.data.local.SendItemEntity).
              | Expected:
              |""".trimMargin() + _infoSendItem + """
              |
              | Found:
              |""".trimMargin() + _existingSendItem)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "chats", "messages", "contacts", "hidden_messages", "locally_deleted_chats", "locally_cleared_chats", "pending_sync_operations", "downloaded_group_media", "media_metadata", "download_job", "send_item")
  }

  public override fun clearAllTables(): Unit {
    super.performClear(true, "chats", "messages", "contacts", "hidden_messages", "locally_deleted_chats", "locally_cleared_chats", "pending_sync_operations", "downloaded_group_media", "media_metadata", "download_job", "send_item")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PendingSyncDao::class, PendingSyncDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DownloadedGroupMediaDao::class, DownloadedGroupMediaDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MediaMetadataDao::class, MediaMetadataDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DownloadJobDao::class, DownloadJobDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SendItemDao::class, SendItemDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun pendingSyncDao(): PendingSyncDao = _pendingSyncDao.value

  public override fun chatDao(): ChatDao = _chatDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun downloadedGroupMediaDao(): DownloadedGroupMediaDao = _downloadedGroupMediaDao.value

  public override fun mediaMetadataDao(): MediaMetadataDao = _mediaMetadataDao.value

  public override fun downloadJobDao(): DownloadJobDao = _downloadJobDao.value

  public override fun sendItemDao(): SendItemDao = _sendItemDao.value
}
