/*
 * Implements MediaMetadataDao over the media_metadata table with one upsert that writes all twelve
 * columns, lookups by message id or media id, and a delete by message id. Each lookup comes either
 * once as a suspend call or as a Flow. Every read goes through __queryList, which binds one text
 * argument, maps each row to a MediaMetadataEntity and closes the statement. mediaType is stored
 * as the enum constant's name and read back with valueOf. The Flows watch the media_metadata
 * table, so any write to it reruns their query.
 */
package com.evmevik.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class MediaMetadataDao_Impl(
  __db: RoomDatabase,
) : MediaMetadataDao {
  /**
   * Every statement in this class runs on this database, whether it is a one-shot suspend call or
   * a Flow.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfMediaMetadataEntity: EntityInsertAdapter<MediaMetadataEntity>
  init {
    this.__db = __db
    // The insert adapter is built once here and reused by every upsert, so its SQL and binding are
    // fixed for the life of the DAO.
    this.__insertAdapterOfMediaMetadataEntity = object :
        EntityInsertAdapter<MediaMetadataEntity>() {
      // INSERT OR REPLACE deletes an existing row that clashes on a key and writes the new one.
      // Upserting the same row twice therefore leaves one row with the latest values instead of
      // throwing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `media_metadata` (`mediaId`,`messageId`,`mediaType`,`mimeType`,`fileName`,`sizeBytes`,`width`,`height`,`durationMs`,`thumbnailUrl`,`remoteUrl`,`messageCreatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 12 follow the column order of the INSERT above, so adding or
      // reordering a column means changing both together.
      protected override fun bind(statement: SQLiteStatement, entity: MediaMetadataEntity) {
        statement.bindText(1, entity.mediaId)
        statement.bindText(2, entity.messageId)
        // The enum is stored as its constant name, so renaming a constant leaves older rows that
        // valueOf can no longer read.
        statement.bindText(3, __MediaType_enumToString(entity.mediaType))
        val _tmpMimeType: String? = entity.mimeType
        // Nullable properties are bound as SQL NULL explicitly, and __queryList turns a NULL
        // column back into Kotlin null through isNull.
        if (_tmpMimeType == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpMimeType)
        }
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpFileName)
        }
        val _tmpSizeBytes: Long? = entity.sizeBytes
        if (_tmpSizeBytes == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpSizeBytes)
        }
        val _tmpWidth: Int? = entity.width
        if (_tmpWidth == null) {
          statement.bindNull(7)
        } else {
          // SQLite binds integers as 64-bit, so the Int is widened here and narrowed back with
          // toInt when read.
          statement.bindLong(7, _tmpWidth.toLong())
        }
        val _tmpHeight: Int? = entity.height
        if (_tmpHeight == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpHeight.toLong())
        }
        val _tmpDurationMs: Long? = entity.durationMs
        if (_tmpDurationMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDurationMs)
        }
        val _tmpThumbnailUrl: String? = entity.thumbnailUrl
        if (_tmpThumbnailUrl == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpThumbnailUrl)
        }
        statement.bindText(11, entity.remoteUrl)
        statement.bindLong(12, entity.messageCreatedAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. The reads below pass read-only and no transaction
   * instead.
   */
  public override suspend fun upsert(entity: MediaMetadataEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMediaMetadataEntity.insert(_connection, entity)
  }

  public override fun observeAllForMessage(messageId: String): Flow<List<MediaMetadataEntity>> {
    // Rows come oldest first by messageCreatedAt. A message with no rows yields an empty list, not
    // null.
    val _sql: String = "SELECT * FROM media_metadata WHERE messageId = ? ORDER BY messageCreatedAt ASC"
    // createFlow reruns the query on any change to media_metadata, including changes to other
    // messages' rows, so collectors can see equal lists more than once.
    return createFlow(__db, false, arrayOf("media_metadata")) { _connection ->
      __queryList(_connection.prepare(_sql), messageId)
    }
  }

  public override suspend fun getAllForMessage(messageId: String): List<MediaMetadataEntity> {
    val _sql: String = "SELECT * FROM media_metadata WHERE messageId = ? ORDER BY messageCreatedAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection.prepare(_sql), messageId)
    }
  }

  public override fun observeByMediaId(mediaId: String): Flow<MediaMetadataEntity?> {
    // LIMIT 1 with firstOrNull makes the result null when no row has this mediaId.
    val _sql: String = "SELECT * FROM media_metadata WHERE mediaId = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("media_metadata")) { _connection ->
      __queryList(_connection.prepare(_sql), mediaId).firstOrNull()
    }
  }

  public override suspend fun getByMediaId(mediaId: String): MediaMetadataEntity? {
    val _sql: String = "SELECT * FROM media_metadata WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryList(_connection.prepare(_sql), mediaId).firstOrNull()
    }
  }

  /**
   * A messageId with no rows deletes nothing and does not throw.
   */
  public override suspend fun deleteAllForMessage(messageId: String) {
    val _sql: String = "DELETE FROM media_metadata WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        // A single step runs the DELETE, and the finally block closes the statement even if
        // binding or stepping throws.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the one text argument, reads every row and closes the statement.
   */
  private fun __queryList(_stmt: SQLiteStatement, _arg: String): List<MediaMetadataEntity> {
    try {
      _stmt.bindText(1, _arg)
      // Column positions are looked up by name once, before the loop, so the mapping does not
      // depend on the column order of SELECT *. A column missing from the table throws here.
      val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
      val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
      val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
      val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
      val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
      val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
      val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
      val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
      val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
      val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
      val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
      val _columnIndexOfMessageCreatedAt: Int = getColumnIndexOrThrow(_stmt, "messageCreatedAt")
      val _result: MutableList<MediaMetadataEntity> = mutableListOf()
      // step returns false after the last row, so a query with no matches returns an empty list.
      while (_stmt.step()) {
        val _item: MediaMetadataEntity = MediaMetadataEntity(
            mediaId = _stmt.getText(_columnIndexOfMediaId),
            messageId = _stmt.getText(_columnIndexOfMessageId),
            mediaType = __MediaType_stringToEnum(_stmt.getText(_columnIndexOfMediaType)),
            mimeType = if (_stmt.isNull(_columnIndexOfMimeType)) null else _stmt.getText(_columnIndexOfMimeType),
            fileName = if (_stmt.isNull(_columnIndexOfFileName)) null else _stmt.getText(_columnIndexOfFileName),
            sizeBytes = if (_stmt.isNull(_columnIndexOfSizeBytes)) null else _stmt.getLong(_columnIndexOfSizeBytes),
            width = if (_stmt.isNull(_columnIndexOfWidth)) null else _stmt.getLong(_columnIndexOfWidth).toInt(),
            height = if (_stmt.isNull(_columnIndexOfHeight)) null else _stmt.getLong(_columnIndexOfHeight).toInt(),
            durationMs = if (_stmt.isNull(_columnIndexOfDurationMs)) null else _stmt.getLong(_columnIndexOfDurationMs),
            thumbnailUrl = if (_stmt.isNull(_columnIndexOfThumbnailUrl)) null else _stmt.getText(_columnIndexOfThumbnailUrl),
            remoteUrl = _stmt.getText(_columnIndexOfRemoteUrl),
            messageCreatedAt = _stmt.getLong(_columnIndexOfMessageCreatedAt))
        _result.add(_item)
      }
      return _result
    } finally {
      // Closing in finally covers mapping errors too, such as valueOf meeting a name that matches
      // no constant.
      _stmt.close()
    }
  }

  private fun __MediaType_enumToString(_value: MediaType): String = _value.name

  /**
   * valueOf throws IllegalArgumentException for any text that is not exactly a constant name, and
   * the comparison is case-sensitive.
   */
  private fun __MediaType_stringToEnum(_value: String): MediaType = MediaType.valueOf(_value)

  public companion object {
    // The list is empty because the enum is converted inline by the two functions above, not
    // through a TypeConverter class.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
