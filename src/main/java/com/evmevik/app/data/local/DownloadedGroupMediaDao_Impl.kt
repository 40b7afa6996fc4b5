package com.evmevik.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class DownloadedGroupMediaDao_Impl(
  __db: RoomDatabase,
) : DownloadedGroupMediaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDownloadedGroupMediaEntity:
      EntityInsertAdapter<DownloadedGroupMediaEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDownloadedGroupMediaEntity = object :
        EntityInsertAdapter<DownloadedGroupMediaEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `downloaded_group_media` (`messageId`,`remoteUrl`,`localUri`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadedGroupMediaEntity) {
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.remoteUrl)
        statement.bindText(3, entity.localUri)
      }
    }
  }

  public override suspend fun upsert(entity: DownloadedGroupMediaEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadedGroupMediaEntity.insert(_connection, entity)
  }

  public override suspend fun getLocalUri(messageId: String, remoteUrl: String): String? {
    val _sql: String =
        "SELECT localUri FROM downloaded_group_media WHERE messageId = ? AND remoteUrl = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 2
        _stmt.bindText(_argIndex, remoteUrl)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllForMessage(messageId: String):
      List<DownloadedGroupMediaEntity> {
    val _sql: String = "SELECT * FROM downloaded_group_media WHERE messageId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _result: MutableList<DownloadedGroupMediaEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(DownloadedGroupMediaEntity(_stmt.getText(_columnIndexOfMessageId),
              _stmt.getText(_columnIndexOfRemoteUrl), _stmt.getText(_columnIndexOfLocalUri)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(messageId: String, remoteUrl: String) {
    val _sql: String = "DELETE FROM downloaded_group_media WHERE messageId = ? AND remoteUrl = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 2
        _stmt.bindText(_argIndex, remoteUrl)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllForMessage(messageId: String) {
    val _sql: String = "DELETE FROM downloaded_group_media WHERE messageId = ?"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
