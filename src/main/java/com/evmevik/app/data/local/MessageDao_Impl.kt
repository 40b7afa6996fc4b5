/*
 * Implements the MessageDao contract over a RoomDatabase by running one prepared SQLite statement
 * per call against the messages table or the hidden_messages table. Reads go through
 * performSuspending on a read-only connection and map rows into MessageEntity, MessageDebugRow, id
 * strings, counts or a Boolean. Writes go through performSuspending on a writable connection
 * inside a transaction. Three observe methods wrap their query in createFlow keyed on messages, so
 * Room re-runs the query and emits again after each committed write to that table. Every statement
 * prepared here is bound by 1-based position and closed in a finally block, and entity rows are
 * read by column name rather than by position.
 */
package com.evmevik.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.evmevik.app.data.local.MessageDao.MessageDebugRow
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The listed inspections are silenced for the whole class; the annotation only affects warnings at
 * build time and has no effect when the code runs.
 */
@Suppress("ConvertSecondaryConstructorToPrimary", "NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * The database every statement runs against. performSuspending and createFlow both take it, use
   * it to obtain a connection, and for writes use it to open the transaction whose commit tells
   * observers of the messages table to re-query.
   */
  private val __db: RoomDatabase

  /**
   * Created once in init and shared by upsertMessage and upsertAll. It holds the insert SQL and
   * the per-entity binding, while the adapter's base class prepares, steps and closes a statement
   * on each insert call.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  /**
   * Both vals are assigned here rather than at their declarations because the constructor
   * parameter has the same name as the field: this.__db is the field and the bare __db is the
   * parameter.
   */
  init {
    this.__db = __db
    // An anonymous subclass of EntityInsertAdapter supplies only the SQL text and the binding of
    // one entity; everything about running the statement stays in the base class.
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      // Thirty-one column names and thirty-one placeholders, and the position of each name is the
      // index bind uses for it, so adding, removing or moving a column means editing this list and
      // every index in bind together. OR REPLACE turns a clash on a uniqueness constraint into
      // replacing the whole existing row, so every column takes the entity's value, and a null
      // property such as localSavedUri overwrites whatever was stored before.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `messages` (`id`,`chatId`,`senderId`,`text`,`messageType`,`status`,`createdAt`,`deletedAt`,`updatedAt`,`voiceUrl`,`isPending`,`localMediaPaths`,`documentName`,`documentUrl`,`documentSize`,`documentMimeType`,`audioFileName`,`audioUrl`,`audioDurationSeconds`,`audioFileSize`,`contactName`,`contactPhone`,`localSavedUri`,`allLocalMediaPaths`,`isDeleted`,`replyToId`,`replyToText`,`replyToSenderId`,`replyToType`,`editedAt`,`mediaCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills positions 1 to 31 in the order of the column list. Non-null properties go straight
      // to bindText or bindLong; each nullable property is read once into a local and bound as SQL
      // NULL when it is null. A NULL in the table therefore always means the property was null,
      // which is what the reading methods rely on when they test isNull.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        // id, chatId and senderId are non-null Strings and are bound without any null check at
        // positions 1 to 3; the queries below filter on chatId and id by exact text match.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.chatId)
        statement.bindText(3, entity.senderId)
        // text is optional; a null here becomes NULL in the column and reads back as null.
        val _tmpText: String? = entity.text
        if (_tmpText == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpText)
        }
        val _tmpMessageType: String? = entity.messageType
        if (_tmpMessageType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpMessageType)
        }
        // status is stored as given. Other queries compare it to the exact strings 'read' and
        // 'sent', so a status spelled any other way counts as unread there and never as
        // undelivered.
        statement.bindText(6, entity.status)
        // createdAt is the sort key of every ordered query here. It is a String, so the order is
        // text order, and messages come out in time order only if these strings sort that way.
        statement.bindText(7, entity.createdAt)
        // A NULL deletedAt keeps the row visible to every query filtered by deletedAt IS NULL; any
        // non-null value hides it from those queries while the row stays in the table.
        val _tmpDeletedAt: String? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpDeletedAt)
        }
        // updatedAt may be NULL; getLatestUpdatedAt ignores NULLs when it takes the maximum.
        val _tmpUpdatedAt: String? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUpdatedAt)
        }
        val _tmpVoiceUrl: String? = entity.voiceUrl
        if (_tmpVoiceUrl == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpVoiceUrl)
        }
        // SQLite has no boolean type, so isPending is stored as 1 or 0. getPendingMessageIds
        // matches isPending = 1, which only the value written here for true satisfies.
        val _tmp: Int = if (entity.isPending) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        // localMediaPaths is a plain text column; whatever encoding the entity uses inside the
        // string is stored as it is, with no conversion in this class.
        val _tmpLocalMediaPaths: String? = entity.localMediaPaths
        if (_tmpLocalMediaPaths == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLocalMediaPaths)
        }
        val _tmpDocumentName: String? = entity.documentName
        if (_tmpDocumentName == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpDocumentName)
        }
        val _tmpDocumentUrl: String? = entity.documentUrl
        if (_tmpDocumentUrl == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpDocumentUrl)
        }
        // documentSize is already a Long, so it is bound without conversion and keeps the full
        // 64-bit range.
        val _tmpDocumentSize: Long? = entity.documentSize
        if (_tmpDocumentSize == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpDocumentSize)
        }
        val _tmpDocumentMimeType: String? = entity.documentMimeType
        if (_tmpDocumentMimeType == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpDocumentMimeType)
        }
        val _tmpAudioFileName: String? = entity.audioFileName
        if (_tmpAudioFileName == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpAudioFileName)
        }
        val _tmpAudioUrl: String? = entity.audioUrl
        if (_tmpAudioUrl == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpAudioUrl)
        }
        // audioDurationSeconds is an Int widened to Long for binding; reading it back narrows it
        // with toInt, so any value that started as an Int comes back unchanged.
        val _tmpAudioDurationSeconds: Int? = entity.audioDurationSeconds
        if (_tmpAudioDurationSeconds == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpAudioDurationSeconds.toLong())
        }
        val _tmpAudioFileSize: Long? = entity.audioFileSize
        if (_tmpAudioFileSize == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpAudioFileSize)
        }
        val _tmpContactName: String? = entity.contactName
        if (_tmpContactName == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpContactName)
        }
        val _tmpContactPhone: String? = entity.contactPhone
        if (_tmpContactPhone == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpContactPhone)
        }
        val _tmpLocalSavedUri: String? = entity.localSavedUri
        if (_tmpLocalSavedUri == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpLocalSavedUri)
        }
        // allLocalMediaPaths, like localMediaPaths, is stored as opaque text;
        // updateDownloadedMediaPaths writes this column on its own later.
        val _tmpAllLocalMediaPaths: String? = entity.allLocalMediaPaths
        if (_tmpAllLocalMediaPaths == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpAllLocalMediaPaths)
        }
        // isDeleted uses the same 1 or 0 encoding as isPending. It is a separate column from
        // deletedAt, and the visibility filters in this class test only deletedAt, never
        // isDeleted.
        val _tmp_1: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(25, _tmp_1.toLong())
        // The four reply columns are all optional and are bound independently, so a row can hold
        // replyToId with NULL text or type.
        val _tmpReplyToId: String? = entity.replyToId
        if (_tmpReplyToId == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpReplyToId)
        }
        val _tmpReplyToText: String? = entity.replyToText
        if (_tmpReplyToText == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpReplyToText)
        }
        val _tmpReplyToSenderId: String? = entity.replyToSenderId
        if (_tmpReplyToSenderId == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpReplyToSenderId)
        }
        val _tmpReplyToType: String? = entity.replyToType
        if (_tmpReplyToType == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpReplyToType)
        }
        val _tmpEditedAt: String? = entity.editedAt
        if (_tmpEditedAt == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpEditedAt)
        }
        // mediaCount is the last placeholder, number 31. A null count stays NULL rather than
        // becoming 0, and the readers return it as null.
        val _tmpMediaCount: Int? = entity.mediaCount
        if (_tmpMediaCount == null) {
          statement.bindNull(31)
        } else {
          statement.bindLong(31, _tmpMediaCount.toLong())
        }
      }
    }

  }

  /**
   * Runs the adapter's single-row insert on a writable connection inside a transaction, so the
   * replace is atomic and observers of messages re-query once it commits. It returns nothing, so a
   * caller cannot tell a fresh insert from a replacement.
   */
  public override suspend fun upsertMessage(message: MessageEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  }

  /**
   * Inserts the whole list in one transaction: the adapter steps its statement once per entity,
   * and an exception on any element rolls back all of them. An empty list changes no row. Two
   * entities that clash on the same uniqueness constraint both run, and the later one replaces the
   * earlier, so the last duplicate wins.
   */
  public override suspend fun upsertAll(messages: List<MessageEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, messages)
  }

  /**
   * Returns at most five rows of the chat, newest createdAt first, skipping rows with a deletedAt
   * value. Only id, senderId and status are selected, and they are read by positions 0 to 2
   * instead of by name, so the SELECT list must keep that order to match the MessageDebugRow
   * constructor.
   */
  public override suspend fun getRecentMessageDebugInfo(chatId: String): List<MessageDebugRow> {
    val _sql: String =
        "SELECT id, senderId, status FROM messages WHERE chatId = ? AND deletedAt IS NULL ORDER BY createdAt DESC LIMIT 5"
    // The flags request a read-only connection and no transaction; a single SELECT reads a
    // consistent result by itself, so no transaction is opened.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even when binding, stepping or mapping
      // throws, so the statement is released before the connection goes back to Room.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _result: MutableList<MessageDebugRow> = mutableListOf()
        // step returns true once per result row and false after the last, so a chat with no
        // visible messages yields an empty list, never null.
        while (_stmt.step()) {
          val _item: MessageDebugRow
          val _tmpId: String
          // Read with getText and no isNull check because id, senderId and status are always bound
          // as non-null by the insert adapter.
          _tmpId = _stmt.getText(0)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(1)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(2)
          // Arguments go to MessageDebugRow by position: id, then senderId, then status, the same
          // order as the SELECT list.
          _item = MessageDebugRow(_tmpId,_tmpSenderId,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts messages in the chat sent by anyone other than myUserId, whose status is anything but
   * 'read' and whose deletedAt is NULL. createFlow re-runs the count after every committed change
   * to messages, including changes in other chats, so collectors get a fresh value after each
   * write.
   */
  public override fun observeUnreadCount(chatId: String, myUserId: String): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM messages WHERE chatId = ? AND senderId != ? AND status != 'read' AND deletedAt IS NULL"
    // The false argument is the inTransaction flag, and the array names the tables whose
    // invalidation triggers a re-query. If this SQL ever read another table, that table would have
    // to be listed here too, or changes to it would not produce an emission.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameters bind in the order the ? marks appear: position 1 is chatId and position 2 is
        // myUserId.
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, myUserId)
        // COUNT(*) without GROUP BY always returns exactly one row, so step is true and the 0
        // branch is only a fallback. Example: a chat holding three unread incoming messages and
        // one message from myUserId gives 3.
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count comes out of SQLite as a Long and is narrowed with toInt, so a count above
          // Int.MAX_VALUE would not fit.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the largest updatedAt among all rows of the chat, including rows with deletedAt set,
   * since this SQL has no deletedAt filter. MAX compares the values as text, so the result is the
   * newest time only when the stored strings sort chronologically as text.
   */
  public override suspend fun getLatestUpdatedAt(chatId: String): String? {
    val _sql: String = "SELECT MAX(updatedAt) FROM messages WHERE chatId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        // An aggregate without GROUP BY returns one row even for an empty chat, and MAX then
        // yields NULL, as it does when every updatedAt in the chat is NULL. The isNull check turns
        // that into a null return, the same value the no-row branch gives.
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the chat's messages that have no deletedAt, oldest createdAt first, and emits again
   * after each commit that touches messages. Every run builds a new list of new MessageEntity
   * objects, so one emission shares no list with the next.
   */
  public override fun observeMessagesForChat(chatId: String): Flow<List<MessageEntity>> {
    val _sql: String =
        "SELECT * FROM messages WHERE chatId = ? AND deletedAt IS NULL ORDER BY createdAt ASC"
    // When collection starts the query runs once for the first emission; later runs follow
    // invalidation of messages, and each run prepares, binds and closes its own statement.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // chatId is the only parameter, at position 1.
        _stmt.bindText(_argIndex, chatId)
        // Column indexes are looked up by name once per run, before the row loop, and reused for
        // every row. getColumnIndexOrThrow throws when a listed column is missing from the result,
        // so a table without one of these columns fails on the first read instead of mapping wrong
        // data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVoiceUrl: Int = getColumnIndexOrThrow(_stmt, "voiceUrl")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt, "localMediaPaths")
        val _columnIndexOfDocumentName: Int = getColumnIndexOrThrow(_stmt, "documentName")
        val _columnIndexOfDocumentUrl: Int = getColumnIndexOrThrow(_stmt, "documentUrl")
        val _columnIndexOfDocumentSize: Int = getColumnIndexOrThrow(_stmt, "documentSize")
        val _columnIndexOfDocumentMimeType: Int = getColumnIndexOrThrow(_stmt, "documentMimeType")
        val _columnIndexOfAudioFileName: Int = getColumnIndexOrThrow(_stmt, "audioFileName")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfAudioDurationSeconds: Int = getColumnIndexOrThrow(_stmt,
            "audioDurationSeconds")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfContactPhone: Int = getColumnIndexOrThrow(_stmt, "contactPhone")
        val _columnIndexOfLocalSavedUri: Int = getColumnIndexOrThrow(_stmt, "localSavedUri")
        val _columnIndexOfAllLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt,
            "allLocalMediaPaths")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToType: Int = getColumnIndexOrThrow(_stmt, "replyToType")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMediaCount: Int = getColumnIndexOrThrow(_stmt, "mediaCount")
        // Rows are appended in ORDER BY sequence, so index 0 holds the oldest visible message.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          // Every nullable column is tested with isNull before it is read, so a stored NULL maps
          // back to null in the entity rather than to a value produced by getText.
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpMessageType: String?
          if (_stmt.isNull(_columnIndexOfMessageType)) {
            _tmpMessageType = null
          } else {
            _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          }
          // status and createdAt are read without a null check, matching their non-null binding in
          // the insert adapter.
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpVoiceUrl: String?
          if (_stmt.isNull(_columnIndexOfVoiceUrl)) {
            _tmpVoiceUrl = null
          } else {
            _tmpVoiceUrl = _stmt.getText(_columnIndexOfVoiceUrl)
          }
          // The stored integer becomes a Boolean by comparing it with zero, so 0 reads as false
          // and any other integer reads as true; the adapter only ever writes 1 or 0.
          val _tmpIsPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp != 0
          val _tmpLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPaths)) {
            _tmpLocalMediaPaths = null
          } else {
            _tmpLocalMediaPaths = _stmt.getText(_columnIndexOfLocalMediaPaths)
          }
          val _tmpDocumentName: String?
          if (_stmt.isNull(_columnIndexOfDocumentName)) {
            _tmpDocumentName = null
          } else {
            _tmpDocumentName = _stmt.getText(_columnIndexOfDocumentName)
          }
          val _tmpDocumentUrl: String?
          if (_stmt.isNull(_columnIndexOfDocumentUrl)) {
            _tmpDocumentUrl = null
          } else {
            _tmpDocumentUrl = _stmt.getText(_columnIndexOfDocumentUrl)
          }
          val _tmpDocumentSize: Long?
          if (_stmt.isNull(_columnIndexOfDocumentSize)) {
            _tmpDocumentSize = null
          } else {
            _tmpDocumentSize = _stmt.getLong(_columnIndexOfDocumentSize)
          }
          val _tmpDocumentMimeType: String?
          if (_stmt.isNull(_columnIndexOfDocumentMimeType)) {
            _tmpDocumentMimeType = null
          } else {
            _tmpDocumentMimeType = _stmt.getText(_columnIndexOfDocumentMimeType)
          }
          val _tmpAudioFileName: String?
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          // Integer columns typed Int in the entity are read as Long and narrowed; a NULL is
          // checked first, so a missing duration stays null instead of becoming 0.
          val _tmpAudioDurationSeconds: Int?
          if (_stmt.isNull(_columnIndexOfAudioDurationSeconds)) {
            _tmpAudioDurationSeconds = null
          } else {
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfAudioDurationSeconds).toInt()
            _tmpAudioDurationSeconds = _tmp_1
          }
          val _tmpAudioFileSize: Long?
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          }
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          val _tmpContactPhone: String?
          if (_stmt.isNull(_columnIndexOfContactPhone)) {
            _tmpContactPhone = null
          } else {
            _tmpContactPhone = _stmt.getText(_columnIndexOfContactPhone)
          }
          val _tmpLocalSavedUri: String?
          if (_stmt.isNull(_columnIndexOfLocalSavedUri)) {
            _tmpLocalSavedUri = null
          } else {
            _tmpLocalSavedUri = _stmt.getText(_columnIndexOfLocalSavedUri)
          }
          val _tmpAllLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfAllLocalMediaPaths)) {
            _tmpAllLocalMediaPaths = null
          } else {
            _tmpAllLocalMediaPaths = _stmt.getText(_columnIndexOfAllLocalMediaPaths)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToType: String?
          if (_stmt.isNull(_columnIndexOfReplyToType)) {
            _tmpReplyToType = null
          } else {
            _tmpReplyToType = _stmt.getText(_columnIndexOfReplyToType)
          }
          val _tmpEditedAt: String?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getText(_columnIndexOfEditedAt)
          }
          val _tmpMediaCount: Int?
          if (_stmt.isNull(_columnIndexOfMediaCount)) {
            _tmpMediaCount = null
          } else {
            val _tmp_3: Int
            _tmp_3 = _stmt.getLong(_columnIndexOfMediaCount).toInt()
            _tmpMediaCount = _tmp_3
          }
          // The 31 values go to the MessageEntity constructor by position, in the order the
          // constructor declares them. Swapping two neighbours of the same type would still
          // compile but would fill the wrong properties, so this order has to follow the entity's
          // constructor exactly.
          _item =
              MessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpMessageType,_tmpStatus,_tmpCreatedAt,_tmpDeletedAt,_tmpUpdatedAt,_tmpVoiceUrl,_tmpIsPending,_tmpLocalMediaPaths,_tmpDocumentName,_tmpDocumentUrl,_tmpDocumentSize,_tmpDocumentMimeType,_tmpAudioFileName,_tmpAudioUrl,_tmpAudioDurationSeconds,_tmpAudioFileSize,_tmpContactName,_tmpContactPhone,_tmpLocalSavedUri,_tmpAllLocalMediaPaths,_tmpIsDeleted,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSenderId,_tmpReplyToType,_tmpEditedAt,_tmpMediaCount)
          _result.add(_item)
        }
        // The finished list is the block's result, and createFlow emits it.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of the chat's rows stored with isPending equal to 1. There is no ORDER BY, so
   * the order is not defined, and rows with deletedAt set are included. An empty list means
   * nothing in the chat is pending.
   */
  public override suspend fun getPendingMessageIds(chatId: String): List<String> {
    val _sql: String = "SELECT id FROM messages WHERE chatId = ? AND isPending = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _tmp: String
          // The single selected column is read by position 0; id is never NULL in rows written by
          // the adapter.
          _tmp = _stmt.getText(0)
          _result.add(_tmp)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks the row up by id alone, so it finds a message in any chat and also when deletedAt or
   * isDeleted is set. LIMIT 1 stops after the first match; when nothing matches, step is false and
   * the method returns null.
   */
  public override suspend fun getMessageById(messageId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        // The same name lookup as in the list queries, done once even though at most one row
        // follows.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVoiceUrl: Int = getColumnIndexOrThrow(_stmt, "voiceUrl")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt, "localMediaPaths")
        val _columnIndexOfDocumentName: Int = getColumnIndexOrThrow(_stmt, "documentName")
        val _columnIndexOfDocumentUrl: Int = getColumnIndexOrThrow(_stmt, "documentUrl")
        val _columnIndexOfDocumentSize: Int = getColumnIndexOrThrow(_stmt, "documentSize")
        val _columnIndexOfDocumentMimeType: Int = getColumnIndexOrThrow(_stmt, "documentMimeType")
        val _columnIndexOfAudioFileName: Int = getColumnIndexOrThrow(_stmt, "audioFileName")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfAudioDurationSeconds: Int = getColumnIndexOrThrow(_stmt,
            "audioDurationSeconds")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfContactPhone: Int = getColumnIndexOrThrow(_stmt, "contactPhone")
        val _columnIndexOfLocalSavedUri: Int = getColumnIndexOrThrow(_stmt, "localSavedUri")
        val _columnIndexOfAllLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt,
            "allLocalMediaPaths")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToType: Int = getColumnIndexOrThrow(_stmt, "replyToType")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMediaCount: Int = getColumnIndexOrThrow(_stmt, "mediaCount")
        // One step decides the result: a row is mapped into an entity, and no row leaves the
        // result null.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpMessageType: String?
          if (_stmt.isNull(_columnIndexOfMessageType)) {
            _tmpMessageType = null
          } else {
            _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpVoiceUrl: String?
          if (_stmt.isNull(_columnIndexOfVoiceUrl)) {
            _tmpVoiceUrl = null
          } else {
            _tmpVoiceUrl = _stmt.getText(_columnIndexOfVoiceUrl)
          }
          val _tmpIsPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp != 0
          val _tmpLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPaths)) {
            _tmpLocalMediaPaths = null
          } else {
            _tmpLocalMediaPaths = _stmt.getText(_columnIndexOfLocalMediaPaths)
          }
          val _tmpDocumentName: String?
          if (_stmt.isNull(_columnIndexOfDocumentName)) {
            _tmpDocumentName = null
          } else {
            _tmpDocumentName = _stmt.getText(_columnIndexOfDocumentName)
          }
          val _tmpDocumentUrl: String?
          if (_stmt.isNull(_columnIndexOfDocumentUrl)) {
            _tmpDocumentUrl = null
          } else {
            _tmpDocumentUrl = _stmt.getText(_columnIndexOfDocumentUrl)
          }
          val _tmpDocumentSize: Long?
          if (_stmt.isNull(_columnIndexOfDocumentSize)) {
            _tmpDocumentSize = null
          } else {
            _tmpDocumentSize = _stmt.getLong(_columnIndexOfDocumentSize)
          }
          val _tmpDocumentMimeType: String?
          if (_stmt.isNull(_columnIndexOfDocumentMimeType)) {
            _tmpDocumentMimeType = null
          } else {
            _tmpDocumentMimeType = _stmt.getText(_columnIndexOfDocumentMimeType)
          }
          val _tmpAudioFileName: String?
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpAudioDurationSeconds: Int?
          if (_stmt.isNull(_columnIndexOfAudioDurationSeconds)) {
            _tmpAudioDurationSeconds = null
          } else {
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfAudioDurationSeconds).toInt()
            _tmpAudioDurationSeconds = _tmp_1
          }
          val _tmpAudioFileSize: Long?
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          }
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          val _tmpContactPhone: String?
          if (_stmt.isNull(_columnIndexOfContactPhone)) {
            _tmpContactPhone = null
          } else {
            _tmpContactPhone = _stmt.getText(_columnIndexOfContactPhone)
          }
          val _tmpLocalSavedUri: String?
          if (_stmt.isNull(_columnIndexOfLocalSavedUri)) {
            _tmpLocalSavedUri = null
          } else {
            _tmpLocalSavedUri = _stmt.getText(_columnIndexOfLocalSavedUri)
          }
          val _tmpAllLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfAllLocalMediaPaths)) {
            _tmpAllLocalMediaPaths = null
          } else {
            _tmpAllLocalMediaPaths = _stmt.getText(_columnIndexOfAllLocalMediaPaths)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToType: String?
          if (_stmt.isNull(_columnIndexOfReplyToType)) {
            _tmpReplyToType = null
          } else {
            _tmpReplyToType = _stmt.getText(_columnIndexOfReplyToType)
          }
          val _tmpEditedAt: String?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getText(_columnIndexOfEditedAt)
          }
          val _tmpMediaCount: Int?
          if (_stmt.isNull(_columnIndexOfMediaCount)) {
            _tmpMediaCount = null
          } else {
            val _tmp_3: Int
            _tmp_3 = _stmt.getLong(_columnIndexOfMediaCount).toInt()
            _tmpMediaCount = _tmp_3
          }
          // Built from the same per-column reads as in observeMessagesForChat. Each method that
          // returns entities repeats this mapping, so a change to the columns has to be made in
          // every one of them.
          _result =
              MessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpMessageType,_tmpStatus,_tmpCreatedAt,_tmpDeletedAt,_tmpUpdatedAt,_tmpVoiceUrl,_tmpIsPending,_tmpLocalMediaPaths,_tmpDocumentName,_tmpDocumentUrl,_tmpDocumentSize,_tmpDocumentMimeType,_tmpAudioFileName,_tmpAudioUrl,_tmpAudioDurationSeconds,_tmpAudioFileSize,_tmpContactName,_tmpContactPhone,_tmpLocalSavedUri,_tmpAllLocalMediaPaths,_tmpIsDeleted,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSenderId,_tmpReplyToType,_tmpEditedAt,_tmpMediaCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every messageId in hidden_messages, with no filter by chat and no defined order.
   * messages is not joined, so an id stays in the result even after its message row has been
   * deleted.
   */
  public override suspend fun getHiddenMessageIds(): List<String> {
    val _sql: String = "SELECT messageId FROM hidden_messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _tmp: String
          // The one selected column is read by position 0.
          _tmp = _stmt.getText(0)
          _result.add(_tmp)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * EXISTS always yields one row holding 1 or 0, so the Boolean comes from comparing that value
   * with zero, and the false branch for a missing row is only a fallback. Example: after
   * hideMessage for an id, this returns true for that id until its hidden_messages row is removed.
   */
  public override suspend fun isMessageHidden(messageId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM hidden_messages WHERE messageId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-time count with the same sender and status test as observeUnreadCount but without the
   * deletedAt filter, so rows with deletedAt set are counted here and not in the flow. Example:
   * two unread incoming messages, one of which has deletedAt set, give 2 here and 1 from
   * observeUnreadCount.
   */
  public override suspend fun getUnreadCountSnapshot(chatId: String, myUserId: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM messages WHERE chatId = ? AND senderId != ? AND status != 'read'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, myUserId)
        // As with every COUNT(*), one row always comes back, so the 0 branch is only a fallback.
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The one-shot form of observeLatestMessageForChat, with identical SQL: the chat's row with the
   * greatest createdAt among those without deletedAt, or null when there is none. When two rows
   * share the same createdAt, SQLite does not define which one comes first.
   */
  public override suspend fun getLatestMessageForChat(chatId: String): MessageEntity? {
    val _sql: String =
        "SELECT * FROM messages WHERE chatId = ? AND deletedAt IS NULL ORDER BY createdAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVoiceUrl: Int = getColumnIndexOrThrow(_stmt, "voiceUrl")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt, "localMediaPaths")
        val _columnIndexOfDocumentName: Int = getColumnIndexOrThrow(_stmt, "documentName")
        val _columnIndexOfDocumentUrl: Int = getColumnIndexOrThrow(_stmt, "documentUrl")
        val _columnIndexOfDocumentSize: Int = getColumnIndexOrThrow(_stmt, "documentSize")
        val _columnIndexOfDocumentMimeType: Int = getColumnIndexOrThrow(_stmt, "documentMimeType")
        val _columnIndexOfAudioFileName: Int = getColumnIndexOrThrow(_stmt, "audioFileName")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfAudioDurationSeconds: Int = getColumnIndexOrThrow(_stmt,
            "audioDurationSeconds")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfContactPhone: Int = getColumnIndexOrThrow(_stmt, "contactPhone")
        val _columnIndexOfLocalSavedUri: Int = getColumnIndexOrThrow(_stmt, "localSavedUri")
        val _columnIndexOfAllLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt,
            "allLocalMediaPaths")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToType: Int = getColumnIndexOrThrow(_stmt, "replyToType")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMediaCount: Int = getColumnIndexOrThrow(_stmt, "mediaCount")
        // LIMIT 1 leaves at most one row, so one step either maps it or leaves the result null.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpMessageType: String?
          if (_stmt.isNull(_columnIndexOfMessageType)) {
            _tmpMessageType = null
          } else {
            _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpVoiceUrl: String?
          if (_stmt.isNull(_columnIndexOfVoiceUrl)) {
            _tmpVoiceUrl = null
          } else {
            _tmpVoiceUrl = _stmt.getText(_columnIndexOfVoiceUrl)
          }
          val _tmpIsPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp != 0
          val _tmpLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPaths)) {
            _tmpLocalMediaPaths = null
          } else {
            _tmpLocalMediaPaths = _stmt.getText(_columnIndexOfLocalMediaPaths)
          }
          val _tmpDocumentName: String?
          if (_stmt.isNull(_columnIndexOfDocumentName)) {
            _tmpDocumentName = null
          } else {
            _tmpDocumentName = _stmt.getText(_columnIndexOfDocumentName)
          }
          val _tmpDocumentUrl: String?
          if (_stmt.isNull(_columnIndexOfDocumentUrl)) {
            _tmpDocumentUrl = null
          } else {
            _tmpDocumentUrl = _stmt.getText(_columnIndexOfDocumentUrl)
          }
          val _tmpDocumentSize: Long?
          if (_stmt.isNull(_columnIndexOfDocumentSize)) {
            _tmpDocumentSize = null
          } else {
            _tmpDocumentSize = _stmt.getLong(_columnIndexOfDocumentSize)
          }
          val _tmpDocumentMimeType: String?
          if (_stmt.isNull(_columnIndexOfDocumentMimeType)) {
            _tmpDocumentMimeType = null
          } else {
            _tmpDocumentMimeType = _stmt.getText(_columnIndexOfDocumentMimeType)
          }
          val _tmpAudioFileName: String?
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpAudioDurationSeconds: Int?
          if (_stmt.isNull(_columnIndexOfAudioDurationSeconds)) {
            _tmpAudioDurationSeconds = null
          } else {
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfAudioDurationSeconds).toInt()
            _tmpAudioDurationSeconds = _tmp_1
          }
          val _tmpAudioFileSize: Long?
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          }
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          val _tmpContactPhone: String?
          if (_stmt.isNull(_columnIndexOfContactPhone)) {
            _tmpContactPhone = null
          } else {
            _tmpContactPhone = _stmt.getText(_columnIndexOfContactPhone)
          }
          val _tmpLocalSavedUri: String?
          if (_stmt.isNull(_columnIndexOfLocalSavedUri)) {
            _tmpLocalSavedUri = null
          } else {
            _tmpLocalSavedUri = _stmt.getText(_columnIndexOfLocalSavedUri)
          }
          val _tmpAllLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfAllLocalMediaPaths)) {
            _tmpAllLocalMediaPaths = null
          } else {
            _tmpAllLocalMediaPaths = _stmt.getText(_columnIndexOfAllLocalMediaPaths)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToType: String?
          if (_stmt.isNull(_columnIndexOfReplyToType)) {
            _tmpReplyToType = null
          } else {
            _tmpReplyToType = _stmt.getText(_columnIndexOfReplyToType)
          }
          val _tmpEditedAt: String?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getText(_columnIndexOfEditedAt)
          }
          val _tmpMediaCount: Int?
          if (_stmt.isNull(_columnIndexOfMediaCount)) {
            _tmpMediaCount = null
          } else {
            val _tmp_3: Int
            _tmp_3 = _stmt.getLong(_columnIndexOfMediaCount).toInt()
            _tmpMediaCount = _tmp_3
          }
          _result =
              MessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpMessageType,_tmpStatus,_tmpCreatedAt,_tmpDeletedAt,_tmpUpdatedAt,_tmpVoiceUrl,_tmpIsPending,_tmpLocalMediaPaths,_tmpDocumentName,_tmpDocumentUrl,_tmpDocumentSize,_tmpDocumentMimeType,_tmpAudioFileName,_tmpAudioUrl,_tmpAudioDurationSeconds,_tmpAudioFileSize,_tmpContactName,_tmpContactPhone,_tmpLocalSavedUri,_tmpAllLocalMediaPaths,_tmpIsDeleted,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSenderId,_tmpReplyToType,_tmpEditedAt,_tmpMediaCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns, oldest first, the rows that observeUnreadCount counts, so its size equals that count
   * when both read the same state. After markAllAsReadLocally runs for the same chat and user,
   * this returns an empty list, since that update sets status to 'read' on every row this query
   * could match.
   */
  public override suspend fun getUnreadMessagesForChat(chatId: String, myUserId: String):
      List<MessageEntity> {
    val _sql: String =
        "SELECT * FROM messages WHERE chatId = ? AND senderId != ? AND status != 'read' AND deletedAt IS NULL ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        // myUserId at position 2 excludes the user's own messages. If it matches no sender in the
        // chat, every unread visible row of the chat is returned.
        _stmt.bindText(_argIndex, myUserId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVoiceUrl: Int = getColumnIndexOrThrow(_stmt, "voiceUrl")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt, "localMediaPaths")
        val _columnIndexOfDocumentName: Int = getColumnIndexOrThrow(_stmt, "documentName")
        val _columnIndexOfDocumentUrl: Int = getColumnIndexOrThrow(_stmt, "documentUrl")
        val _columnIndexOfDocumentSize: Int = getColumnIndexOrThrow(_stmt, "documentSize")
        val _columnIndexOfDocumentMimeType: Int = getColumnIndexOrThrow(_stmt, "documentMimeType")
        val _columnIndexOfAudioFileName: Int = getColumnIndexOrThrow(_stmt, "audioFileName")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfAudioDurationSeconds: Int = getColumnIndexOrThrow(_stmt,
            "audioDurationSeconds")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfContactPhone: Int = getColumnIndexOrThrow(_stmt, "contactPhone")
        val _columnIndexOfLocalSavedUri: Int = getColumnIndexOrThrow(_stmt, "localSavedUri")
        val _columnIndexOfAllLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt,
            "allLocalMediaPaths")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToType: Int = getColumnIndexOrThrow(_stmt, "replyToType")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMediaCount: Int = getColumnIndexOrThrow(_stmt, "mediaCount")
        // The list keeps the createdAt ascending order from the SQL.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpMessageType: String?
          if (_stmt.isNull(_columnIndexOfMessageType)) {
            _tmpMessageType = null
          } else {
            _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpVoiceUrl: String?
          if (_stmt.isNull(_columnIndexOfVoiceUrl)) {
            _tmpVoiceUrl = null
          } else {
            _tmpVoiceUrl = _stmt.getText(_columnIndexOfVoiceUrl)
          }
          val _tmpIsPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp != 0
          val _tmpLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPaths)) {
            _tmpLocalMediaPaths = null
          } else {
            _tmpLocalMediaPaths = _stmt.getText(_columnIndexOfLocalMediaPaths)
          }
          val _tmpDocumentName: String?
          if (_stmt.isNull(_columnIndexOfDocumentName)) {
            _tmpDocumentName = null
          } else {
            _tmpDocumentName = _stmt.getText(_columnIndexOfDocumentName)
          }
          val _tmpDocumentUrl: String?
          if (_stmt.isNull(_columnIndexOfDocumentUrl)) {
            _tmpDocumentUrl = null
          } else {
            _tmpDocumentUrl = _stmt.getText(_columnIndexOfDocumentUrl)
          }
          val _tmpDocumentSize: Long?
          if (_stmt.isNull(_columnIndexOfDocumentSize)) {
            _tmpDocumentSize = null
          } else {
            _tmpDocumentSize = _stmt.getLong(_columnIndexOfDocumentSize)
          }
          val _tmpDocumentMimeType: String?
          if (_stmt.isNull(_columnIndexOfDocumentMimeType)) {
            _tmpDocumentMimeType = null
          } else {
            _tmpDocumentMimeType = _stmt.getText(_columnIndexOfDocumentMimeType)
          }
          val _tmpAudioFileName: String?
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpAudioDurationSeconds: Int?
          if (_stmt.isNull(_columnIndexOfAudioDurationSeconds)) {
            _tmpAudioDurationSeconds = null
          } else {
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfAudioDurationSeconds).toInt()
            _tmpAudioDurationSeconds = _tmp_1
          }
          val _tmpAudioFileSize: Long?
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          }
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          val _tmpContactPhone: String?
          if (_stmt.isNull(_columnIndexOfContactPhone)) {
            _tmpContactPhone = null
          } else {
            _tmpContactPhone = _stmt.getText(_columnIndexOfContactPhone)
          }
          val _tmpLocalSavedUri: String?
          if (_stmt.isNull(_columnIndexOfLocalSavedUri)) {
            _tmpLocalSavedUri = null
          } else {
            _tmpLocalSavedUri = _stmt.getText(_columnIndexOfLocalSavedUri)
          }
          val _tmpAllLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfAllLocalMediaPaths)) {
            _tmpAllLocalMediaPaths = null
          } else {
            _tmpAllLocalMediaPaths = _stmt.getText(_columnIndexOfAllLocalMediaPaths)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToType: String?
          if (_stmt.isNull(_columnIndexOfReplyToType)) {
            _tmpReplyToType = null
          } else {
            _tmpReplyToType = _stmt.getText(_columnIndexOfReplyToType)
          }
          val _tmpEditedAt: String?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getText(_columnIndexOfEditedAt)
          }
          val _tmpMediaCount: Int?
          if (_stmt.isNull(_columnIndexOfMediaCount)) {
            _tmpMediaCount = null
          } else {
            val _tmp_3: Int
            _tmp_3 = _stmt.getLong(_columnIndexOfMediaCount).toInt()
            _tmpMediaCount = _tmp_3
          }
          _item =
              MessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpMessageType,_tmpStatus,_tmpCreatedAt,_tmpDeletedAt,_tmpUpdatedAt,_tmpVoiceUrl,_tmpIsPending,_tmpLocalMediaPaths,_tmpDocumentName,_tmpDocumentUrl,_tmpDocumentSize,_tmpDocumentMimeType,_tmpAudioFileName,_tmpAudioUrl,_tmpAudioDurationSeconds,_tmpAudioFileSize,_tmpContactName,_tmpContactPhone,_tmpLocalSavedUri,_tmpAllLocalMediaPaths,_tmpIsDeleted,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSenderId,_tmpReplyToType,_tmpEditedAt,_tmpMediaCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects incoming rows whose status is exactly 'sent', a narrower test than the unread queries'
   * status != 'read'. Rows with any other status, or with deletedAt set, are left out, and the
   * result is oldest first.
   */
  public override suspend fun getUndeliveredMessagesForChat(chatId: String, myUserId: String):
      List<MessageEntity> {
    val _sql: String =
        "SELECT * FROM messages WHERE chatId = ? AND senderId != ? AND status = 'sent' AND deletedAt IS NULL ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        // Position 2 again excludes the user's own messages; only messages from other senders can
        // come back.
        _stmt.bindText(_argIndex, myUserId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVoiceUrl: Int = getColumnIndexOrThrow(_stmt, "voiceUrl")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt, "localMediaPaths")
        val _columnIndexOfDocumentName: Int = getColumnIndexOrThrow(_stmt, "documentName")
        val _columnIndexOfDocumentUrl: Int = getColumnIndexOrThrow(_stmt, "documentUrl")
        val _columnIndexOfDocumentSize: Int = getColumnIndexOrThrow(_stmt, "documentSize")
        val _columnIndexOfDocumentMimeType: Int = getColumnIndexOrThrow(_stmt, "documentMimeType")
        val _columnIndexOfAudioFileName: Int = getColumnIndexOrThrow(_stmt, "audioFileName")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfAudioDurationSeconds: Int = getColumnIndexOrThrow(_stmt,
            "audioDurationSeconds")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfContactPhone: Int = getColumnIndexOrThrow(_stmt, "contactPhone")
        val _columnIndexOfLocalSavedUri: Int = getColumnIndexOrThrow(_stmt, "localSavedUri")
        val _columnIndexOfAllLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt,
            "allLocalMediaPaths")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToType: Int = getColumnIndexOrThrow(_stmt, "replyToType")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMediaCount: Int = getColumnIndexOrThrow(_stmt, "mediaCount")
        // An empty list means no incoming visible message of this chat is at status 'sent'.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpMessageType: String?
          if (_stmt.isNull(_columnIndexOfMessageType)) {
            _tmpMessageType = null
          } else {
            _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpVoiceUrl: String?
          if (_stmt.isNull(_columnIndexOfVoiceUrl)) {
            _tmpVoiceUrl = null
          } else {
            _tmpVoiceUrl = _stmt.getText(_columnIndexOfVoiceUrl)
          }
          val _tmpIsPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp != 0
          val _tmpLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPaths)) {
            _tmpLocalMediaPaths = null
          } else {
            _tmpLocalMediaPaths = _stmt.getText(_columnIndexOfLocalMediaPaths)
          }
          val _tmpDocumentName: String?
          if (_stmt.isNull(_columnIndexOfDocumentName)) {
            _tmpDocumentName = null
          } else {
            _tmpDocumentName = _stmt.getText(_columnIndexOfDocumentName)
          }
          val _tmpDocumentUrl: String?
          if (_stmt.isNull(_columnIndexOfDocumentUrl)) {
            _tmpDocumentUrl = null
          } else {
            _tmpDocumentUrl = _stmt.getText(_columnIndexOfDocumentUrl)
          }
          val _tmpDocumentSize: Long?
          if (_stmt.isNull(_columnIndexOfDocumentSize)) {
            _tmpDocumentSize = null
          } else {
            _tmpDocumentSize = _stmt.getLong(_columnIndexOfDocumentSize)
          }
          val _tmpDocumentMimeType: String?
          if (_stmt.isNull(_columnIndexOfDocumentMimeType)) {
            _tmpDocumentMimeType = null
          } else {
            _tmpDocumentMimeType = _stmt.getText(_columnIndexOfDocumentMimeType)
          }
          val _tmpAudioFileName: String?
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpAudioDurationSeconds: Int?
          if (_stmt.isNull(_columnIndexOfAudioDurationSeconds)) {
            _tmpAudioDurationSeconds = null
          } else {
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfAudioDurationSeconds).toInt()
            _tmpAudioDurationSeconds = _tmp_1
          }
          val _tmpAudioFileSize: Long?
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          }
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          val _tmpContactPhone: String?
          if (_stmt.isNull(_columnIndexOfContactPhone)) {
            _tmpContactPhone = null
          } else {
            _tmpContactPhone = _stmt.getText(_columnIndexOfContactPhone)
          }
          val _tmpLocalSavedUri: String?
          if (_stmt.isNull(_columnIndexOfLocalSavedUri)) {
            _tmpLocalSavedUri = null
          } else {
            _tmpLocalSavedUri = _stmt.getText(_columnIndexOfLocalSavedUri)
          }
          val _tmpAllLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfAllLocalMediaPaths)) {
            _tmpAllLocalMediaPaths = null
          } else {
            _tmpAllLocalMediaPaths = _stmt.getText(_columnIndexOfAllLocalMediaPaths)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToType: String?
          if (_stmt.isNull(_columnIndexOfReplyToType)) {
            _tmpReplyToType = null
          } else {
            _tmpReplyToType = _stmt.getText(_columnIndexOfReplyToType)
          }
          val _tmpEditedAt: String?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getText(_columnIndexOfEditedAt)
          }
          val _tmpMediaCount: Int?
          if (_stmt.isNull(_columnIndexOfMediaCount)) {
            _tmpMediaCount = null
          } else {
            val _tmp_3: Int
            _tmp_3 = _stmt.getLong(_columnIndexOfMediaCount).toInt()
            _tmpMediaCount = _tmp_3
          }
          _item =
              MessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpMessageType,_tmpStatus,_tmpCreatedAt,_tmpDeletedAt,_tmpUpdatedAt,_tmpVoiceUrl,_tmpIsPending,_tmpLocalMediaPaths,_tmpDocumentName,_tmpDocumentUrl,_tmpDocumentSize,_tmpDocumentMimeType,_tmpAudioFileName,_tmpAudioUrl,_tmpAudioDurationSeconds,_tmpAudioFileSize,_tmpContactName,_tmpContactPhone,_tmpLocalSavedUri,_tmpAllLocalMediaPaths,_tmpIsDeleted,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSenderId,_tmpReplyToType,_tmpEditedAt,_tmpMediaCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row of messages with no filter and no order, including rows with deletedAt set or
   * isDeleted true, and holds them all in one list, so time and memory grow with the whole table.
   */
  public override suspend fun getAllMessagesDebug(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The SQL has no placeholders, so nothing is bound before the column lookup.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVoiceUrl: Int = getColumnIndexOrThrow(_stmt, "voiceUrl")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt, "localMediaPaths")
        val _columnIndexOfDocumentName: Int = getColumnIndexOrThrow(_stmt, "documentName")
        val _columnIndexOfDocumentUrl: Int = getColumnIndexOrThrow(_stmt, "documentUrl")
        val _columnIndexOfDocumentSize: Int = getColumnIndexOrThrow(_stmt, "documentSize")
        val _columnIndexOfDocumentMimeType: Int = getColumnIndexOrThrow(_stmt, "documentMimeType")
        val _columnIndexOfAudioFileName: Int = getColumnIndexOrThrow(_stmt, "audioFileName")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfAudioDurationSeconds: Int = getColumnIndexOrThrow(_stmt,
            "audioDurationSeconds")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfContactPhone: Int = getColumnIndexOrThrow(_stmt, "contactPhone")
        val _columnIndexOfLocalSavedUri: Int = getColumnIndexOrThrow(_stmt, "localSavedUri")
        val _columnIndexOfAllLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt,
            "allLocalMediaPaths")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToType: Int = getColumnIndexOrThrow(_stmt, "replyToType")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMediaCount: Int = getColumnIndexOrThrow(_stmt, "mediaCount")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpMessageType: String?
          if (_stmt.isNull(_columnIndexOfMessageType)) {
            _tmpMessageType = null
          } else {
            _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpVoiceUrl: String?
          if (_stmt.isNull(_columnIndexOfVoiceUrl)) {
            _tmpVoiceUrl = null
          } else {
            _tmpVoiceUrl = _stmt.getText(_columnIndexOfVoiceUrl)
          }
          val _tmpIsPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp != 0
          val _tmpLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPaths)) {
            _tmpLocalMediaPaths = null
          } else {
            _tmpLocalMediaPaths = _stmt.getText(_columnIndexOfLocalMediaPaths)
          }
          val _tmpDocumentName: String?
          if (_stmt.isNull(_columnIndexOfDocumentName)) {
            _tmpDocumentName = null
          } else {
            _tmpDocumentName = _stmt.getText(_columnIndexOfDocumentName)
          }
          val _tmpDocumentUrl: String?
          if (_stmt.isNull(_columnIndexOfDocumentUrl)) {
            _tmpDocumentUrl = null
          } else {
            _tmpDocumentUrl = _stmt.getText(_columnIndexOfDocumentUrl)
          }
          val _tmpDocumentSize: Long?
          if (_stmt.isNull(_columnIndexOfDocumentSize)) {
            _tmpDocumentSize = null
          } else {
            _tmpDocumentSize = _stmt.getLong(_columnIndexOfDocumentSize)
          }
          val _tmpDocumentMimeType: String?
          if (_stmt.isNull(_columnIndexOfDocumentMimeType)) {
            _tmpDocumentMimeType = null
          } else {
            _tmpDocumentMimeType = _stmt.getText(_columnIndexOfDocumentMimeType)
          }
          val _tmpAudioFileName: String?
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpAudioDurationSeconds: Int?
          if (_stmt.isNull(_columnIndexOfAudioDurationSeconds)) {
            _tmpAudioDurationSeconds = null
          } else {
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfAudioDurationSeconds).toInt()
            _tmpAudioDurationSeconds = _tmp_1
          }
          val _tmpAudioFileSize: Long?
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          }
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          val _tmpContactPhone: String?
          if (_stmt.isNull(_columnIndexOfContactPhone)) {
            _tmpContactPhone = null
          } else {
            _tmpContactPhone = _stmt.getText(_columnIndexOfContactPhone)
          }
          val _tmpLocalSavedUri: String?
          if (_stmt.isNull(_columnIndexOfLocalSavedUri)) {
            _tmpLocalSavedUri = null
          } else {
            _tmpLocalSavedUri = _stmt.getText(_columnIndexOfLocalSavedUri)
          }
          val _tmpAllLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfAllLocalMediaPaths)) {
            _tmpAllLocalMediaPaths = null
          } else {
            _tmpAllLocalMediaPaths = _stmt.getText(_columnIndexOfAllLocalMediaPaths)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToType: String?
          if (_stmt.isNull(_columnIndexOfReplyToType)) {
            _tmpReplyToType = null
          } else {
            _tmpReplyToType = _stmt.getText(_columnIndexOfReplyToType)
          }
          val _tmpEditedAt: String?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getText(_columnIndexOfEditedAt)
          }
          val _tmpMediaCount: Int?
          if (_stmt.isNull(_columnIndexOfMediaCount)) {
            _tmpMediaCount = null
          } else {
            val _tmp_3: Int
            _tmp_3 = _stmt.getLong(_columnIndexOfMediaCount).toInt()
            _tmpMediaCount = _tmp_3
          }
          _item =
              MessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpMessageType,_tmpStatus,_tmpCreatedAt,_tmpDeletedAt,_tmpUpdatedAt,_tmpVoiceUrl,_tmpIsPending,_tmpLocalMediaPaths,_tmpDocumentName,_tmpDocumentUrl,_tmpDocumentSize,_tmpDocumentMimeType,_tmpAudioFileName,_tmpAudioUrl,_tmpAudioDurationSeconds,_tmpAudioFileSize,_tmpContactName,_tmpContactPhone,_tmpLocalSavedUri,_tmpAllLocalMediaPaths,_tmpIsDeleted,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSenderId,_tmpReplyToType,_tmpEditedAt,_tmpMediaCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the chat's newest visible message, or null when none is left, and re-emits after each
   * commit to messages. Deleting or soft-deleting the last visible message therefore produces a
   * null emission; the flow itself keeps running.
   */
  public override fun observeLatestMessageForChat(chatId: String): Flow<MessageEntity?> {
    val _sql: String =
        "SELECT * FROM messages WHERE chatId = ? AND deletedAt IS NULL ORDER BY createdAt DESC LIMIT 1"
    // Keyed only on messages like the other flows; the first emission comes from the query run
    // made when collection starts.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfVoiceUrl: Int = getColumnIndexOrThrow(_stmt, "voiceUrl")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt, "localMediaPaths")
        val _columnIndexOfDocumentName: Int = getColumnIndexOrThrow(_stmt, "documentName")
        val _columnIndexOfDocumentUrl: Int = getColumnIndexOrThrow(_stmt, "documentUrl")
        val _columnIndexOfDocumentSize: Int = getColumnIndexOrThrow(_stmt, "documentSize")
        val _columnIndexOfDocumentMimeType: Int = getColumnIndexOrThrow(_stmt, "documentMimeType")
        val _columnIndexOfAudioFileName: Int = getColumnIndexOrThrow(_stmt, "audioFileName")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfAudioDurationSeconds: Int = getColumnIndexOrThrow(_stmt,
            "audioDurationSeconds")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfContactPhone: Int = getColumnIndexOrThrow(_stmt, "contactPhone")
        val _columnIndexOfLocalSavedUri: Int = getColumnIndexOrThrow(_stmt, "localSavedUri")
        val _columnIndexOfAllLocalMediaPaths: Int = getColumnIndexOrThrow(_stmt,
            "allLocalMediaPaths")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToSenderId: Int = getColumnIndexOrThrow(_stmt, "replyToSenderId")
        val _columnIndexOfReplyToType: Int = getColumnIndexOrThrow(_stmt, "replyToType")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMediaCount: Int = getColumnIndexOrThrow(_stmt, "mediaCount")
        // A false step here becomes the null emission for a chat with no visible messages.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpMessageType: String?
          if (_stmt.isNull(_columnIndexOfMessageType)) {
            _tmpMessageType = null
          } else {
            _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpVoiceUrl: String?
          if (_stmt.isNull(_columnIndexOfVoiceUrl)) {
            _tmpVoiceUrl = null
          } else {
            _tmpVoiceUrl = _stmt.getText(_columnIndexOfVoiceUrl)
          }
          val _tmpIsPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp != 0
          val _tmpLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfLocalMediaPaths)) {
            _tmpLocalMediaPaths = null
          } else {
            _tmpLocalMediaPaths = _stmt.getText(_columnIndexOfLocalMediaPaths)
          }
          val _tmpDocumentName: String?
          if (_stmt.isNull(_columnIndexOfDocumentName)) {
            _tmpDocumentName = null
          } else {
            _tmpDocumentName = _stmt.getText(_columnIndexOfDocumentName)
          }
          val _tmpDocumentUrl: String?
          if (_stmt.isNull(_columnIndexOfDocumentUrl)) {
            _tmpDocumentUrl = null
          } else {
            _tmpDocumentUrl = _stmt.getText(_columnIndexOfDocumentUrl)
          }
          val _tmpDocumentSize: Long?
          if (_stmt.isNull(_columnIndexOfDocumentSize)) {
            _tmpDocumentSize = null
          } else {
            _tmpDocumentSize = _stmt.getLong(_columnIndexOfDocumentSize)
          }
          val _tmpDocumentMimeType: String?
          if (_stmt.isNull(_columnIndexOfDocumentMimeType)) {
            _tmpDocumentMimeType = null
          } else {
            _tmpDocumentMimeType = _stmt.getText(_columnIndexOfDocumentMimeType)
          }
          val _tmpAudioFileName: String?
          if (_stmt.isNull(_columnIndexOfAudioFileName)) {
            _tmpAudioFileName = null
          } else {
            _tmpAudioFileName = _stmt.getText(_columnIndexOfAudioFileName)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpAudioDurationSeconds: Int?
          if (_stmt.isNull(_columnIndexOfAudioDurationSeconds)) {
            _tmpAudioDurationSeconds = null
          } else {
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfAudioDurationSeconds).toInt()
            _tmpAudioDurationSeconds = _tmp_1
          }
          val _tmpAudioFileSize: Long?
          if (_stmt.isNull(_columnIndexOfAudioFileSize)) {
            _tmpAudioFileSize = null
          } else {
            _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          }
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          val _tmpContactPhone: String?
          if (_stmt.isNull(_columnIndexOfContactPhone)) {
            _tmpContactPhone = null
          } else {
            _tmpContactPhone = _stmt.getText(_columnIndexOfContactPhone)
          }
          val _tmpLocalSavedUri: String?
          if (_stmt.isNull(_columnIndexOfLocalSavedUri)) {
            _tmpLocalSavedUri = null
          } else {
            _tmpLocalSavedUri = _stmt.getText(_columnIndexOfLocalSavedUri)
          }
          val _tmpAllLocalMediaPaths: String?
          if (_stmt.isNull(_columnIndexOfAllLocalMediaPaths)) {
            _tmpAllLocalMediaPaths = null
          } else {
            _tmpAllLocalMediaPaths = _stmt.getText(_columnIndexOfAllLocalMediaPaths)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToSenderId: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderId)) {
            _tmpReplyToSenderId = null
          } else {
            _tmpReplyToSenderId = _stmt.getText(_columnIndexOfReplyToSenderId)
          }
          val _tmpReplyToType: String?
          if (_stmt.isNull(_columnIndexOfReplyToType)) {
            _tmpReplyToType = null
          } else {
            _tmpReplyToType = _stmt.getText(_columnIndexOfReplyToType)
          }
          val _tmpEditedAt: String?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getText(_columnIndexOfEditedAt)
          }
          val _tmpMediaCount: Int?
          if (_stmt.isNull(_columnIndexOfMediaCount)) {
            _tmpMediaCount = null
          } else {
            val _tmp_3: Int
            _tmp_3 = _stmt.getLong(_columnIndexOfMediaCount).toInt()
            _tmpMediaCount = _tmp_3
          }
          _result =
              MessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpMessageType,_tmpStatus,_tmpCreatedAt,_tmpDeletedAt,_tmpUpdatedAt,_tmpVoiceUrl,_tmpIsPending,_tmpLocalMediaPaths,_tmpDocumentName,_tmpDocumentUrl,_tmpDocumentSize,_tmpDocumentMimeType,_tmpAudioFileName,_tmpAudioUrl,_tmpAudioDurationSeconds,_tmpAudioFileSize,_tmpContactName,_tmpContactPhone,_tmpLocalSavedUri,_tmpAllLocalMediaPaths,_tmpIsDeleted,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSenderId,_tmpReplyToType,_tmpEditedAt,_tmpMediaCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites eleven columns of one row, chosen by id, in a single transaction. Every nullable
   * argument is written exactly as given, so passing null clears that column instead of keeping
   * the old value; a caller that wants to keep a field must pass its current value. The local-only
   * columns localSavedUri, allLocalMediaPaths and isPending are not touched. Nothing is returned,
   * so an id that matches no row goes unnoticed.
   */
  public override suspend fun updateSyncedServerFields(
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
    text: String?,
  ): Unit {
    // trimMargin removes everything on each line up to and including the leading '|', which leaves
    // blank lines and spacing that SQLite ignores. The placeholders are numbered 1 to 12 in the
    // order they appear, with the WHERE id last.
    val _sql: String = """
        |
        |        UPDATE messages SET
        |            status = ?, deletedAt = ?, isDeleted = ?,
        |            updatedAt = ?, editedAt = ?, mediaCount = ?,
        |            replyToId = ?, replyToText = ?,
        |            replyToSenderId = ?, replyToType = ?,
        |            text = ?
        |        WHERE id = ?
        |    
        """.trimMargin()
    // The flags request a writable connection inside a transaction, so the update commits as one
    // unit and then invalidates observers of messages.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // deletedAt at position 2: a non-null value here hides the row from every deletedAt IS
        // NULL query and flow.
        if (deletedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, deletedAt)
        }
        _argIndex = 3
        // isDeleted is encoded as 1 or 0, the same encoding the insert adapter uses, so all
        // readers decode it the same way.
        val _tmp: Int = if (isDeleted) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        if (updatedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, updatedAt)
        }
        _argIndex = 5
        if (editedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, editedAt)
        }
        // mediaCount is widened from Int to Long for binding; null writes NULL.
        _argIndex = 6
        if (mediaCount == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, mediaCount.toLong())
        }
        _argIndex = 7
        if (replyToId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, replyToId)
        }
        _argIndex = 8
        if (replyToText == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, replyToText)
        }
        _argIndex = 9
        if (replyToSenderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, replyToSenderId)
        }
        _argIndex = 10
        if (replyToType == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, replyToType)
        }
        // text at position 11 is replaced as well, so a null text argument clears the stored
        // message text.
        _argIndex = 11
        if (text == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, text)
        }
        _argIndex = 12
        // id goes to the twelfth placeholder, the one in WHERE; adding a SET column or moving the
        // WHERE clause shifts this index.
        _stmt.bindText(_argIndex, id)
        // One step executes the UPDATE; it produces no result row, so the return value of step is
        // not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of the chat whose id is not in keepIds, leaving only rows whose ids were
   * kept. The SQL is built on each call because the number of placeholders depends on the size of
   * the set. Example: keepIds {a, b} gives "id NOT IN (?,?)", with chatId at position 1 and a, b
   * at 2 and 3.
   */
  public override suspend fun deleteMessagesNotIn(chatId: String, keepIds: Set<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM messages WHERE chatId = ? AND id NOT IN (")
    // The placeholder count equals the set size, so the statement takes one parameter more than
    // keepIds holds.
    val _inputSize: Int = keepIds.size
    // With an empty keepIds no placeholder is appended and the SQL ends in "NOT IN ()". SQLite
    // accepts an empty list there and treats NOT IN () as true for every row, so all of the chat's
    // messages are deleted.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // chatId takes position 1, so the kept ids start at 2.
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        // The set's iteration order decides which id goes to which position; any order works
        // because NOT IN only tests membership, and a Set holds no duplicates.
        for (_item: String in keepIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The DELETE runs inside the transaction, and its commit makes the flows over messages
        // emit the reduced list.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every message of oldChatId to newChatId in one UPDATE inside a transaction. Messages
   * already under newChatId stay where they are, so the two groups merge. hidden_messages is keyed
   * by message id and is not changed. When the two ids are equal, matching rows get the same value
   * written back.
   */
  public override suspend fun reassignChatId(oldChatId: String, newChatId: String): Unit {
    val _sql: String = "UPDATE messages SET chatId = ? WHERE chatId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // newChatId fills the SET placeholder at position 1 and oldChatId fills the WHERE
        // placeholder at position 2; swapping them would move messages the other way.
        _stmt.bindText(_argIndex, newChatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, oldChatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the ten document, audio and contact columns of one message. Nulls are written as
   * NULL, so saving document metadata with null audio and contact arguments clears any audio and
   * contact fields already stored. messageId binds to position 11, and nothing tells the caller
   * whether a row matched.
   */
  public override suspend fun saveMediaMetadata(
    messageId: String,
    documentName: String?,
    documentUrl: String?,
    documentSize: Long?,
    documentMimeType: String?,
    audioFileName: String?,
    audioUrl: String?,
    audioDurationSeconds: Int?,
    audioFileSize: Long?,
    contactName: String?,
    contactPhone: String?,
  ): Unit {
    // Ten SET placeholders and then the WHERE id, numbered in the order written; the binding below
    // follows that order.
    val _sql: String = """
        |
        |        UPDATE messages SET
        |            documentName = ?, documentUrl = ?,
        |            documentSize = ?, documentMimeType = ?,
        |            audioFileName = ?, audioUrl = ?,
        |            audioDurationSeconds = ?, audioFileSize = ?,
        |            contactName = ?, contactPhone = ?
        |        WHERE id = ?
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (documentName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, documentName)
        }
        _argIndex = 2
        if (documentUrl == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, documentUrl)
        }
        _argIndex = 3
        // documentSize is bound as a Long directly; audioDurationSeconds further down is widened
        // from Int first.
        if (documentSize == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, documentSize)
        }
        _argIndex = 4
        if (documentMimeType == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, documentMimeType)
        }
        _argIndex = 5
        if (audioFileName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, audioFileName)
        }
        _argIndex = 6
        if (audioUrl == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, audioUrl)
        }
        _argIndex = 7
        if (audioDurationSeconds == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, audioDurationSeconds.toLong())
        }
        _argIndex = 8
        if (audioFileSize == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, audioFileSize)
        }
        _argIndex = 9
        if (contactName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, contactName)
        }
        _argIndex = 10
        if (contactPhone == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, contactPhone)
        }
        _argIndex = 11
        // messageId at position 11 selects the row; it is the only non-null argument bound here.
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets localSavedUri for one message and returns how many rows the UPDATE changed. The result is
   * 0 when no row has that id, which lets the caller tell that no message was updated.
   */
  public override suspend fun updateDownloadedLocalUri(messageId: String, uri: String): Int {
    val _sql: String = "UPDATE messages SET localSavedUri = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uri)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        // The change count has to be read after this step and before any other statement runs on
        // the connection, because it reports on the most recent statement.
        _stmt.step()
        // getTotalChangedRows asks SQLite for the number of rows the UPDATE just changed, on the
        // same connection and inside the same transaction, and returns it as an Int.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets both local media columns of one message at once and returns the changed-row count, read
   * the same way as in updateDownloadedLocalUri. uri may be null, which clears localSavedUri,
   * while paths is required and stored as given.
   */
  public override suspend fun updateDownloadedMediaPaths(
    messageId: String,
    uri: String?,
    paths: String,
  ): Int {
    val _sql: String =
        "UPDATE messages SET localSavedUri = ?, allLocalMediaPaths = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null uri is bound as NULL, so this call can record paths while clearing the saved
        // location.
        if (uri == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, uri)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, paths)
        _argIndex = 3
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
        // 0 here means no row had that id, and neither column was written.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row from the table, unlike the soft delete that deletedAt expresses. Observers of
   * messages emit without it afterwards, and any hidden_messages entry for the id is left in
   * place.
   */
  public override suspend fun deleteMessageById(messageId: String): Unit {
    val _sql: String = "DELETE FROM messages WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of the chat whatever its deletedAt, isDeleted or isPending value, so pending
   * messages in the chat are dropped as well.
   */
  public override suspend fun deleteAllMessagesForChat(chatId: String): Unit {
    val _sql: String = "DELETE FROM messages WHERE chatId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs exactly the same DELETE as deleteMessageById, so at this level the two calls have the
   * same effect on the table.
   */
  public override suspend fun deleteLocalOnly(messageId: String): Unit {
    val _sql: String = "DELETE FROM messages WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the id in hidden_messages without touching messages. OR REPLACE turns a clash on a
   * uniqueness constraint into replacing the old row, so hiding an id twice does not fail when
   * such a constraint exists. The flows here track only messages, so this write does not make them
   * emit.
   */
  public override suspend fun hideMessage(messageId: String): Unit {
    val _sql: String = "INSERT OR REPLACE INTO hidden_messages (messageId) VALUES (?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status to 'read' on every incoming row of the chat that is not already read, including
   * rows with deletedAt set. Afterwards observeUnreadCount emits 0 and getUnreadCountSnapshot
   * returns 0 for the same chat and user. The method only changes the local table.
   */
  public override suspend fun markAllAsReadLocally(chatId: String, myUserId: String): Unit {
    // The status != 'read' condition keeps rows that are already read out of the UPDATE, so they
    // are not rewritten.
    val _sql: String =
        "UPDATE messages SET status = 'read' WHERE chatId = ? AND senderId != ? AND status != 'read'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, myUserId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because every column maps to String, Long, Int or
   * Boolean, which the binding and reading code above handles directly without type converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
