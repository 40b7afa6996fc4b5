/*
 * Maps SendItemEntity rows of the send_item table to and from SQLite through Room's connection and
 * statement API, implementing SendItemDao. Writes go through performSuspending inside a write
 * transaction, either through the shared insert adapter, which binds all twenty columns, or
 * through prepared UPDATE and DELETE statements bound by position. Reads prepare a SELECT, look up
 * column positions by name, then step through the rows and build entities field by field. The
 * per-message item list is also exposed as a Flow that runs the query again whenever send_item
 * changes. One SendItemStateConverter turns state into text for every write and back for every
 * read, while several queries compare that text with fixed literals.
 */
package com.evmevik.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements SendItemDao on one RoomDatabase. Each method prepares its own statement and closes it
 * before returning, so no statement outlives a call and the class keeps no per-call state between
 * calls.
 */
@Suppress("ANNOTATION_TARGETS_NON_EXISTENT_ACCESSOR", "KotlinRedundantDiagnosticSuppress")
public class SendItemDao_Impl(
  __db: RoomDatabase,
) : SendItemDao {
  /**
   * Database that every method asks for a connection; it is assigned once in init and never
   * changed afterwards.
   */
  private val __db: RoomDatabase

  /**
   * The same converter instance is used to bind state on writes and to rebuild SendItemState on
   * reads, so the stored text and its parsing always go through one object.
   */
  private val __sendItemStateConverter: SendItemStateConverter = SendItemStateConverter()

  /**
   * Insert helper built once in init. Both insert and insertAll route through it, so its SQL and
   * its bind order decide how a full row is written.
   */
  private val __insertAdapterOfSendItemEntity: EntityInsertAdapter<SendItemEntity>
  init {
    this.__db = __db
    // The column list in createQuery and the bind positions below must stay in the same order:
    // position 1 is itemId and position 20 is createdAt. Adding or moving a column means changing
    // both together.
    this.__insertAdapterOfSendItemEntity = object : EntityInsertAdapter<SendItemEntity>() {
      // INSERT OR REPLACE makes a row that clashes with an existing key replace the old row
      // instead of failing, so inserting an item again overwrites all of its stored columns. The
      // index column is quoted with backticks because INDEX is an SQL keyword.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `send_item` (`itemId`,`messageId`,`index`,`mediaType`,`localFilePath`,`state`,`remoteUrl`,`thumbnailUrl`,`sizeBytes`,`width`,`height`,`durationMs`,`fileName`,`mimeType`,`uploadedBytes`,`retryCount`,`lastError`,`textContent`,`updatedAt`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds one entity into the prepared insert. Non-null properties are bound directly; each
      // nullable one is checked first, so an absent value is stored as SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: SendItemEntity) {
        statement.bindText(1, entity.itemId)
        statement.bindText(2, entity.messageId)
        // Int properties are widened to Long because integers are bound as 64-bit values. Width,
        // height and retryCount are handled the same way below.
        statement.bindLong(3, entity.index.toLong())
        statement.bindText(4, entity.mediaType)
        statement.bindText(5, entity.localFilePath)
        // State is stored in the converter's text form. The count and pending queries compare
        // state with fixed literals, so they only match rows when the converter writes those same
        // texts.
        statement.bindText(6, __sendItemStateConverter.fromState(entity.state))
        // Copying the property into a local gives one stable value, so the null check and the bind
        // always use the same value.
        val _tmpRemoteUrl: String? = entity.remoteUrl
        if (_tmpRemoteUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRemoteUrl)
        }
        val _tmpThumbnailUrl: String? = entity.thumbnailUrl
        if (_tmpThumbnailUrl == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpThumbnailUrl)
        }
        // sizeBytes follows the same pattern with bindLong. A size of 0 is stored as 0, which
        // stays distinct from NULL for an unknown size.
        val _tmpSizeBytes: Long? = entity.sizeBytes
        if (_tmpSizeBytes == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpSizeBytes)
        }
        val _tmpWidth: Int? = entity.width
        if (_tmpWidth == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpWidth.toLong())
        }
        val _tmpHeight: Int? = entity.height
        if (_tmpHeight == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpHeight.toLong())
        }
        val _tmpDurationMs: Long? = entity.durationMs
        if (_tmpDurationMs == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpDurationMs)
        }
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpFileName)
        }
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpMimeType)
        }
        val _tmpUploadedBytes: Long? = entity.uploadedBytes
        if (_tmpUploadedBytes == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpUploadedBytes)
        }
        // retryCount is non-null and always bound, so a newly inserted row starts with whatever
        // count the entity holds, not a database default.
        statement.bindLong(16, entity.retryCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLastError)
        }
        val _tmpTextContent: String? = entity.textContent
        if (_tmpTextContent == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpTextContent)
        }
        // Both timestamps are required values that the caller supplies. Nothing here fills them
        // in, so an entity built with 0 is stored with 0.
        statement.bindLong(19, entity.updatedAt)
        statement.bindLong(20, entity.createdAt)
      }
    }
  }

  /**
   * Runs as a writing call inside a transaction, so the single insert either commits completely or
   * leaves the table unchanged.
   */
  public override suspend fun insert(item: SendItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSendItemEntity.insert(_connection, item)
  }

  /**
   * The whole list is inserted in one transaction, so an exception on any row rolls back the
   * entire batch. An empty list opens the transaction with nothing to write.
   */
  public override suspend fun insertAll(items: List<SendItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSendItemEntity.insert(_connection, items)
  }

  /**
   * Returns every item of one message in ascending index order, or an empty list when the message
   * has no items.
   */
  public override suspend fun getItemsForMessage(messageId: String): List<SendItemEntity> {
    val _sql: String = "SELECT * FROM send_item WHERE messageId = ? ORDER BY `index` ASC"
    // The flags true and false mark this call as read-only and not wrapped in a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement even when a column lookup or a row conversion throws.
      try {
        var _argIndex: Int = 1
        // messageId is the only placeholder, at position 1, because placeholder positions start at
        // 1.
        _stmt.bindText(_argIndex, messageId)
        // Column positions are looked up by name once, before any row is read, so the mapping does
        // not depend on the column order of SELECT *. If a column is missing from the table,
        // getColumnIndexOrThrow throws before the first row.
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfUploadedBytes: Int = getColumnIndexOrThrow(_stmt, "uploadedBytes")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfTextContent: Int = getColumnIndexOrThrow(_stmt, "textContent")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Rows are appended in the order the query returns them, so the list keeps the ascending
        // index order.
        val _result: MutableList<SendItemEntity> = mutableListOf()
        // step returns true while a row is available and false after the last one, so a message
        // with no matching rows leaves the list empty.
        while (_stmt.step()) {
          val _item: SendItemEntity
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpIndex: Int
          // The stored index is read as Long and narrowed to Int. Values written by this class
          // come from Int properties, so they fit.
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpState: SendItemState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          // toState rebuilds a SendItemState from the stored text, using the same converter that
          // produced that text on write.
          _tmpState = __sendItemStateConverter.toState(_tmp)
          val _tmpRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null
          } else {
            _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          }
          val _tmpThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUrl)) {
            _tmpThumbnailUrl = null
          } else {
            _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            // Width, and height below, are narrowed from Long to Int in the same way as index.
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpUploadedBytes: Long?
          if (_stmt.isNull(_columnIndexOfUploadedBytes)) {
            _tmpUploadedBytes = null
          } else {
            _tmpUploadedBytes = _stmt.getLong(_columnIndexOfUploadedBytes)
          }
          val _tmpRetryCount: Int
          // retryCount is read without a null check because the insert always binds it.
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpTextContent: String?
          if (_stmt.isNull(_columnIndexOfTextContent)) {
            _tmpTextContent = null
          } else {
            _tmpTextContent = _stmt.getText(_columnIndexOfTextContent)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The arguments are positional, so their order must match the SendItemEntity
          // constructor. Swapping two fields of the same type, such as width and height, would
          // still compile and would quietly mix up the values.
          _item = SendItemEntity(_tmpItemId,_tmpMessageId,_tmpIndex,_tmpMediaType,_tmpLocalFilePath,_tmpState,_tmpRemoteUrl,_tmpThumbnailUrl,_tmpSizeBytes,_tmpWidth,_tmpHeight,_tmpDurationMs,_tmpFileName,_tmpMimeType,_tmpUploadedBytes,_tmpRetryCount,_tmpLastError,_tmpTextContent,_tmpUpdatedAt,_tmpCreatedAt)
          _result.add(_item)
        }
        // The list is the value of the lambda, and performSuspending returns it to the caller.
        _result
      } finally {
        // Closing here releases the statement only after every row has been copied into entities,
        // so the returned list does not depend on it.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the same ordered list as getItemsForMessage. createFlow runs the query again whenever
   * Room sees a change to send_item, including changes to rows of other messages, so collectors
   * can receive equal lists more than once.
   */
  public override fun observeItemsForMessage(messageId: String): Flow<List<SendItemEntity>> {
    val _sql: String = "SELECT * FROM send_item WHERE messageId = ? ORDER BY `index` ASC"
    // false keeps each new run outside a transaction. The array names the tables whose changes
    // trigger a refresh, so a query that reads other tables would have to list them here as well.
    return createFlow(__db, false, arrayOf("send_item")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Every emission prepares and closes a new statement, so no statement is held open between
      // emissions.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfUploadedBytes: Int = getColumnIndexOrThrow(_stmt, "uploadedBytes")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfTextContent: Int = getColumnIndexOrThrow(_stmt, "textContent")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<SendItemEntity> = mutableListOf()
        // Each run builds a new list, so lists already handed to collectors are never modified
        // afterwards.
        while (_stmt.step()) {
          val _item: SendItemEntity
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpIndex: Int
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpState: SendItemState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __sendItemStateConverter.toState(_tmp)
          val _tmpRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null
          } else {
            _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          }
          val _tmpThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUrl)) {
            _tmpThumbnailUrl = null
          } else {
            _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpUploadedBytes: Long?
          if (_stmt.isNull(_columnIndexOfUploadedBytes)) {
            _tmpUploadedBytes = null
          } else {
            _tmpUploadedBytes = _stmt.getLong(_columnIndexOfUploadedBytes)
          }
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpTextContent: String?
          if (_stmt.isNull(_columnIndexOfTextContent)) {
            _tmpTextContent = null
          } else {
            _tmpTextContent = _stmt.getText(_columnIndexOfTextContent)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // This row mapping is repeated in getItemsForMessage, getById and
          // getAllPendingOrUploadingItems. A change to the entity's columns has to be made in all
          // four places.
          _item = SendItemEntity(_tmpItemId,_tmpMessageId,_tmpIndex,_tmpMediaType,_tmpLocalFilePath,_tmpState,_tmpRemoteUrl,_tmpThumbnailUrl,_tmpSizeBytes,_tmpWidth,_tmpHeight,_tmpDurationMs,_tmpFileName,_tmpMimeType,_tmpUploadedBytes,_tmpRetryCount,_tmpLastError,_tmpTextContent,_tmpUpdatedAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the item with the given itemId, or null when there is none. LIMIT 1 stops after the
   * first match, and with no ORDER BY any single matching row may be the one returned.
   */
  public override suspend fun getById(itemId: String): SendItemEntity? {
    val _sql: String = "SELECT * FROM send_item WHERE itemId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, itemId)
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfUploadedBytes: Int = getColumnIndexOrThrow(_stmt, "uploadedBytes")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfTextContent: Int = getColumnIndexOrThrow(_stmt, "textContent")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Declared without a value so that each branch below assigns it exactly once.
        val _result: SendItemEntity?
        if (_stmt.step()) {
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpIndex: Int
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpState: SendItemState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __sendItemStateConverter.toState(_tmp)
          val _tmpRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null
          } else {
            _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          }
          val _tmpThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUrl)) {
            _tmpThumbnailUrl = null
          } else {
            _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpUploadedBytes: Long?
          if (_stmt.isNull(_columnIndexOfUploadedBytes)) {
            _tmpUploadedBytes = null
          } else {
            _tmpUploadedBytes = _stmt.getLong(_columnIndexOfUploadedBytes)
          }
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpTextContent: String?
          if (_stmt.isNull(_columnIndexOfTextContent)) {
            _tmpTextContent = null
          } else {
            _tmpTextContent = _stmt.getText(_columnIndexOfTextContent)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = SendItemEntity(_tmpItemId,_tmpMessageId,_tmpIndex,_tmpMediaType,_tmpLocalFilePath,_tmpState,_tmpRemoteUrl,_tmpThumbnailUrl,_tmpSizeBytes,_tmpWidth,_tmpHeight,_tmpDurationMs,_tmpFileName,_tmpMimeType,_tmpUploadedBytes,_tmpRetryCount,_tmpLastError,_tmpTextContent,_tmpUpdatedAt,_tmpCreatedAt)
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
   * Counts a message's items whose state text is not 'UPLOADED', so PENDING, UPLOADING and any
   * other stored state are all counted. A message with no items gives 0.
   */
  public override suspend fun countNotUploaded(messageId: String): Int {
    // Added to countUploaded for the same message, the result equals that message's total item
    // count. For example, 3 uploaded and 2 pending items among five items give 3 + 2 = 5.
    val _sql: String = "SELECT COUNT(*) FROM send_item WHERE messageId = ? AND state != 'UPLOADED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _result: Int
        // COUNT(*) always produces exactly one row, so the else branch is only a fallback that
        // returns 0.
        if (_stmt.step()) {
          // The count is the only column and has no name to look up, so it is read at position 0
          // and narrowed from Long to Int.
          _result = _stmt.getLong(0).toInt()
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
   * Returns items from all messages whose state is PENDING or UPLOADING. There is no ORDER BY, so
   * SQLite guarantees no order, and callers cannot rely on index order or on items being grouped
   * by message.
   */
  public override suspend fun getAllPendingOrUploadingItems(): List<SendItemEntity> {
    // Both states are matched as fixed texts, so they must equal what the converter writes for
    // them.
    val _sql: String = "SELECT * FROM send_item WHERE state = 'PENDING' OR state = 'UPLOADING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The query has no placeholder to bind, so the column lookups follow the prepare call
      // directly.
      try {
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfUploadedBytes: Int = getColumnIndexOrThrow(_stmt, "uploadedBytes")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfTextContent: Int = getColumnIndexOrThrow(_stmt, "textContent")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<SendItemEntity> = mutableListOf()
        // Items in any other state are left out by the WHERE clause, not filtered in this loop, so
        // every row reached here is mapped.
        while (_stmt.step()) {
          val _item: SendItemEntity
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpIndex: Int
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpState: SendItemState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __sendItemStateConverter.toState(_tmp)
          val _tmpRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfRemoteUrl)) {
            _tmpRemoteUrl = null
          } else {
            _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          }
          val _tmpThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUrl)) {
            _tmpThumbnailUrl = null
          } else {
            _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          }
          val _tmpSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpUploadedBytes: Long?
          if (_stmt.isNull(_columnIndexOfUploadedBytes)) {
            _tmpUploadedBytes = null
          } else {
            _tmpUploadedBytes = _stmt.getLong(_columnIndexOfUploadedBytes)
          }
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpTextContent: String?
          if (_stmt.isNull(_columnIndexOfTextContent)) {
            _tmpTextContent = null
          } else {
            _tmpTextContent = _stmt.getText(_columnIndexOfTextContent)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = SendItemEntity(_tmpItemId,_tmpMessageId,_tmpIndex,_tmpMediaType,_tmpLocalFilePath,_tmpState,_tmpRemoteUrl,_tmpThumbnailUrl,_tmpSizeBytes,_tmpWidth,_tmpHeight,_tmpDurationMs,_tmpFileName,_tmpMimeType,_tmpUploadedBytes,_tmpRetryCount,_tmpLastError,_tmpTextContent,_tmpUpdatedAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites state, both URLs, size, width, height, duration, lastError and updatedAt of one
   * item in a single statement. Every nullable argument is written as given, so passing null
   * clears that column instead of keeping its old value. uploadedBytes, retryCount, index and the
   * id columns are not touched, and an unknown itemId changes no row and raises no error.
   */
  public override suspend fun updateState(
    itemId: String,
    state: SendItemState,
    remoteUrl: String?,
    thumbnailUrl: String?,
    sizeBytes: Long?,
    width: Int?,
    height: Int?,
    durationMs: Long?,
    lastError: String?,
    updatedAt: Long,
  ): Unit {
    // trimMargin strips each line up to and including its leading bar. The blank lines and spaces
    // left behind are ignored by SQLite.
    val _sql: String = """
        |
        |        UPDATE send_item SET
        |            state = ?, remoteUrl = ?, thumbnailUrl = ?,
        |            sizeBytes = ?, width = ?, height = ?, durationMs = ?,
        |            lastError = ?, updatedAt = ?
        |        WHERE itemId = ?
        |    
        """.trimMargin()
    // Runs inside a write transaction, so the whole update is applied as one unit.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex follows placeholder positions 1 to 10 in the order they appear in the SQL.
        // itemId comes last because its placeholder sits in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __sendItemStateConverter.fromState(state))
        _argIndex = 2
        if (remoteUrl == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, remoteUrl)
        }
        _argIndex = 3
        if (thumbnailUrl == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, thumbnailUrl)
        }
        _argIndex = 4
        if (sizeBytes == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sizeBytes)
        }
        _argIndex = 5
        if (width == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, width.toLong())
        }
        _argIndex = 6
        if (height == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, height.toLong())
        }
        _argIndex = 7
        if (durationMs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, durationMs)
        }
        _argIndex = 8
        if (lastError == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, lastError)
        }
        _argIndex = 9
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 10
        _stmt.bindText(_argIndex, itemId)
        // step executes the update. Its return value is not used, so the caller is not told how
        // many rows changed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds one to retryCount inside the UPDATE itself, so reading and writing the count happen in
   * one statement with no separate fetch; two calls raise it by 2. An itemId that matches no row
   * changes nothing.
   */
  public override suspend fun incrementRetryCount(itemId: String, updatedAt: Long): Unit {
    val _sql: String = "UPDATE send_item SET retryCount = retryCount + 1, updatedAt = ? WHERE itemId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateUploadProgress(
    itemId: String,
    uploadedBytes: Long,
    updatedAt: Long,
  ): Unit {
    // uploadedBytes is set to the given absolute value, not increased by it. Reporting 4096 after
    // 8192 therefore moves the stored progress back to 4096. Only uploadedBytes and updatedAt
    // change.
    val _sql: String = "UPDATE send_item SET uploadedBytes = ?, updatedAt = ? WHERE itemId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, uploadedBytes)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every item of a message in one statement. A message with no items deletes nothing and
   * does not fail.
   */
  public override suspend fun deleteItemsForMessage(messageId: String): Unit {
    val _sql: String = "DELETE FROM send_item WHERE messageId = ?"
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
   * Finds the row by messageId and index rather than by itemId, so it relies on that pair naming a
   * single item; if several rows share the pair, all of them are marked. It sets only state and
   * remoteUrl, and leaves updatedAt and every other column as they were.
   */
  public override suspend fun markUploaded(
    messageId: String,
    index: Int,
    remote: String,
    blurhash: String?,
    storagePath: String?,
  ): Unit {
    // The UPLOADED literal has to match the converter's text for that state, or countUploaded and
    // countNotUploaded will not see this change.
    val _sql: String = "UPDATE send_item SET state = 'UPLOADED', remoteUrl = ? WHERE messageId = ? AND `index` = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remote)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, index.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts a message's items stored with state 'UPLOADED'. A message with no items gives 0 through
   * the same one-row COUNT handling as countNotUploaded.
   */
  public override suspend fun countUploaded(messageId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM send_item WHERE messageId = ? AND state = 'UPLOADED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Addresses a row by messageId and index, like markUploaded. In one statement it adds one to
   * retryCount, sets lastError to the given error, where null clears any earlier error, and stamps
   * updatedAt with nowMs. For example, a retryCount of 2 becomes 3.
   */
  public override suspend fun incrementItemAttempts(
    messageId: String,
    index: Int,
    error: String?,
    stage: String,
    nowMs: Long,
  ): Unit {
    // The increment and the error text are written by the same statement, so lastError always goes
    // with the attempt that raised the count.
    val _sql: String = "UPDATE send_item SET retryCount = retryCount + 1, lastError = ?, updatedAt = ? WHERE messageId = ? AND `index` = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, nowMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, index.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list because the only converter this class uses is created directly in its
   * own field rather than supplied by the database.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
