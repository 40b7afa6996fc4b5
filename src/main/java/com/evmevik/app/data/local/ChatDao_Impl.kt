package com.evmevik.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNUSED_ANONYMOUS_PARAMETER"])
public class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChatEntity: EntityInsertAdapter<ChatEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChatEntity = object : EntityInsertAdapter<ChatEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chats` (`id`,`title`,`lastMessagePreview`,`lastMessageTime`,`isPinned`,`isArchived`,`directRecipientUserId`,`directRecipientPhone`,`isProvisional`,`lastMessageSenderId`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.lastMessagePreview)
        val _tmpLastMessageTime: String? = entity.lastMessageTime
        if (_tmpLastMessageTime == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLastMessageTime)
        }
        val _tmp: Int = if (entity.isPinned) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.isArchived) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        val _tmpDirectRecipientUserId: String? = entity.directRecipientUserId
        if (_tmpDirectRecipientUserId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpDirectRecipientUserId)
        }
        val _tmpDirectRecipientPhone: String? = entity.directRecipientPhone
        if (_tmpDirectRecipientPhone == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpDirectRecipientPhone)
        }
        val _tmp_2: Int = if (entity.isProvisional) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
        val _tmpLastMessageSenderId: String? = entity.lastMessageSenderId
        if (_tmpLastMessageSenderId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastMessageSenderId)
        }
      }
    }
  }

  public override suspend fun upsertChat(chat: ChatEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfChatEntity.insert(_connection, chat)
  }

  public override suspend fun upsertAll(chats: List<ChatEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfChatEntity.insert(_connection, chats)
  }

  public override fun observeAllChats(): Flow<List<ChatEntity>> {
    val _sql: String = "SELECT * FROM chats ORDER BY lastMessageTime DESC"
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt,
            "lastMessagePreview")
        val _columnIndexOfLastMessageTime: Int = getColumnIndexOrThrow(_stmt, "lastMessageTime")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
        val _columnIndexOfDirectRecipientUserId: Int = getColumnIndexOrThrow(_stmt,
            "directRecipientUserId")
        val _columnIndexOfDirectRecipientPhone: Int = getColumnIndexOrThrow(_stmt,
            "directRecipientPhone")
        val _columnIndexOfIsProvisional: Int = getColumnIndexOrThrow(_stmt, "isProvisional")
        val _columnIndexOfLastMessageSenderId: Int = getColumnIndexOrThrow(_stmt,
            "lastMessageSenderId")
        val _result: MutableList<ChatEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLastMessagePreview: String
          _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
          val _tmpLastMessageTime: String?
          if (_stmt.isNull(_columnIndexOfLastMessageTime)) {
            _tmpLastMessageTime = null
          } else {
            _tmpLastMessageTime = _stmt.getText(_columnIndexOfLastMessageTime)
          }
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpIsArchived: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
          _tmpIsArchived = _tmp_1 != 0
          val _tmpDirectRecipientUserId: String?
          if (_stmt.isNull(_columnIndexOfDirectRecipientUserId)) {
            _tmpDirectRecipientUserId = null
          } else {
            _tmpDirectRecipientUserId = _stmt.getText(_columnIndexOfDirectRecipientUserId)
          }
          val _tmpDirectRecipientPhone: String?
          if (_stmt.isNull(_columnIndexOfDirectRecipientPhone)) {
            _tmpDirectRecipientPhone = null
          } else {
            _tmpDirectRecipientPhone = _stmt.getText(_columnIndexOfDirectRecipientPhone)
          }
          val _tmpIsProvisional: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsProvisional).toInt()
          _tmpIsProvisional = _tmp_2 != 0
          val _tmpLastMessageSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastMessageSenderId)) {
            _tmpLastMessageSenderId = null
          } else {
            _tmpLastMessageSenderId = _stmt.getText(_columnIndexOfLastMessageSenderId)
          }
          _item = ChatEntity(_tmpId,_tmpTitle,_tmpLastMessagePreview,_tmpLastMessageTime,_tmpIsPinned,_tmpIsArchived,_tmpDirectRecipientUserId,_tmpDirectRecipientPhone,_tmpIsProvisional,_tmpLastMessageSenderId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecentChats(limit: Int): List<ChatEntity> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM chats WHERE isArchived = 0 ORDER BY lastMessageTime DESC LIMIT ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt,
          "lastMessagePreview")
      val _columnIndexOfLastMessageTime: Int = getColumnIndexOrThrow(_stmt, "lastMessageTime")
      val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
      val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
      val _columnIndexOfDirectRecipientUserId: Int = getColumnIndexOrThrow(_stmt,
          "directRecipientUserId")
      val _columnIndexOfDirectRecipientPhone: Int = getColumnIndexOrThrow(_stmt,
          "directRecipientPhone")
      val _columnIndexOfIsProvisional: Int = getColumnIndexOrThrow(_stmt, "isProvisional")
      val _columnIndexOfLastMessageSenderId: Int = getColumnIndexOrThrow(_stmt,
          "lastMessageSenderId")
      val _result: MutableList<ChatEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ChatEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpLastMessagePreview: String
        _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
        val _tmpLastMessageTime: String?
        if (_stmt.isNull(_columnIndexOfLastMessageTime)) {
          _tmpLastMessageTime = null
        } else {
          _tmpLastMessageTime = _stmt.getText(_columnIndexOfLastMessageTime)
        }
        val _tmpIsPinned: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
        _tmpIsPinned = _tmp != 0
        val _tmpIsArchived: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
        _tmpIsArchived = _tmp_1 != 0
        val _tmpDirectRecipientUserId: String?
        if (_stmt.isNull(_columnIndexOfDirectRecipientUserId)) {
          _tmpDirectRecipientUserId = null
        } else {
          _tmpDirectRecipientUserId = _stmt.getText(_columnIndexOfDirectRecipientUserId)
        }
        val _tmpDirectRecipientPhone: String?
        if (_stmt.isNull(_columnIndexOfDirectRecipientPhone)) {
          _tmpDirectRecipientPhone = null
        } else {
          _tmpDirectRecipientPhone = _stmt.getText(_columnIndexOfDirectRecipientPhone)
        }
        val _tmpIsProvisional: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfIsProvisional).toInt()
        _tmpIsProvisional = _tmp_2 != 0
        val _tmpLastMessageSenderId: String?
        if (_stmt.isNull(_columnIndexOfLastMessageSenderId)) {
          _tmpLastMessageSenderId = null
        } else {
          _tmpLastMessageSenderId = _stmt.getText(_columnIndexOfLastMessageSenderId)
        }
        _item = ChatEntity(_tmpId,_tmpTitle,_tmpLastMessagePreview,_tmpLastMessageTime,_tmpIsPinned,_tmpIsArchived,_tmpDirectRecipientUserId,_tmpDirectRecipientPhone,_tmpIsProvisional,_tmpLastMessageSenderId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getChatById(chatId: String): ChatEntity? = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM chats WHERE id = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, chatId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt,
          "lastMessagePreview")
      val _columnIndexOfLastMessageTime: Int = getColumnIndexOrThrow(_stmt, "lastMessageTime")
      val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
      val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
      val _columnIndexOfDirectRecipientUserId: Int = getColumnIndexOrThrow(_stmt,
          "directRecipientUserId")
      val _columnIndexOfDirectRecipientPhone: Int = getColumnIndexOrThrow(_stmt,
          "directRecipientPhone")
      val _columnIndexOfIsProvisional: Int = getColumnIndexOrThrow(_stmt, "isProvisional")
      val _columnIndexOfLastMessageSenderId: Int = getColumnIndexOrThrow(_stmt,
          "lastMessageSenderId")
      val _result: ChatEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpLastMessagePreview: String
        _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
        val _tmpLastMessageTime: String?
        if (_stmt.isNull(_columnIndexOfLastMessageTime)) {
          _tmpLastMessageTime = null
        } else {
          _tmpLastMessageTime = _stmt.getText(_columnIndexOfLastMessageTime)
        }
        val _tmpIsPinned: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
        _tmpIsPinned = _tmp != 0
        val _tmpIsArchived: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
        _tmpIsArchived = _tmp_1 != 0
        val _tmpDirectRecipientUserId: String?
        if (_stmt.isNull(_columnIndexOfDirectRecipientUserId)) {
          _tmpDirectRecipientUserId = null
        } else {
          _tmpDirectRecipientUserId = _stmt.getText(_columnIndexOfDirectRecipientUserId)
        }
        val _tmpDirectRecipientPhone: String?
        if (_stmt.isNull(_columnIndexOfDirectRecipientPhone)) {
          _tmpDirectRecipientPhone = null
        } else {
          _tmpDirectRecipientPhone = _stmt.getText(_columnIndexOfDirectRecipientPhone)
        }
        val _tmpIsProvisional: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfIsProvisional).toInt()
        _tmpIsProvisional = _tmp_2 != 0
        val _tmpLastMessageSenderId: String?
        if (_stmt.isNull(_columnIndexOfLastMessageSenderId)) {
          _tmpLastMessageSenderId = null
        } else {
          _tmpLastMessageSenderId = _stmt.getText(_columnIndexOfLastMessageSenderId)
        }
        _result =
            ChatEntity(_tmpId,_tmpTitle,_tmpLastMessagePreview,_tmpLastMessageTime,_tmpIsPinned,_tmpIsArchived,_tmpDirectRecipientUserId,_tmpDirectRecipientPhone,_tmpIsProvisional,_tmpLastMessageSenderId)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun observeTitleForChat(chatId: String): Flow<String?> {
    val _sql: String = "SELECT title FROM chats WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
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

  public override suspend fun getPinnedCount(): Int = performSuspending(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT COUNT(*) FROM chats WHERE isPinned = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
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

  public override suspend fun getAllChatIds(): List<String> = performSuspending(__db, true, false)
      { _connection ->
    val _sql: String = "SELECT id FROM chats"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        val _item: String
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getChatCount(): Int = performSuspending(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT COUNT(*) FROM chats"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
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

  public override suspend fun getChatByDirectRecipient(otherUserId: String): ChatEntity? =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM chats WHERE directRecipientUserId = ? ORDER BY isProvisional ASC LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, otherUserId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt,
          "lastMessagePreview")
      val _columnIndexOfLastMessageTime: Int = getColumnIndexOrThrow(_stmt, "lastMessageTime")
      val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
      val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
      val _columnIndexOfDirectRecipientUserId: Int = getColumnIndexOrThrow(_stmt,
          "directRecipientUserId")
      val _columnIndexOfDirectRecipientPhone: Int = getColumnIndexOrThrow(_stmt,
          "directRecipientPhone")
      val _columnIndexOfIsProvisional: Int = getColumnIndexOrThrow(_stmt, "isProvisional")
      val _columnIndexOfLastMessageSenderId: Int = getColumnIndexOrThrow(_stmt,
          "lastMessageSenderId")
      val _result: ChatEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpLastMessagePreview: String
        _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
        val _tmpLastMessageTime: String?
        if (_stmt.isNull(_columnIndexOfLastMessageTime)) {
          _tmpLastMessageTime = null
        } else {
          _tmpLastMessageTime = _stmt.getText(_columnIndexOfLastMessageTime)
        }
        val _tmpIsPinned: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
        _tmpIsPinned = _tmp != 0
        val _tmpIsArchived: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
        _tmpIsArchived = _tmp_1 != 0
        val _tmpDirectRecipientUserId: String?
        if (_stmt.isNull(_columnIndexOfDirectRecipientUserId)) {
          _tmpDirectRecipientUserId = null
        } else {
          _tmpDirectRecipientUserId = _stmt.getText(_columnIndexOfDirectRecipientUserId)
        }
        val _tmpDirectRecipientPhone: String?
        if (_stmt.isNull(_columnIndexOfDirectRecipientPhone)) {
          _tmpDirectRecipientPhone = null
        } else {
          _tmpDirectRecipientPhone = _stmt.getText(_columnIndexOfDirectRecipientPhone)
        }
        val _tmpIsProvisional: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfIsProvisional).toInt()
        _tmpIsProvisional = _tmp_2 != 0
        val _tmpLastMessageSenderId: String?
        if (_stmt.isNull(_columnIndexOfLastMessageSenderId)) {
          _tmpLastMessageSenderId = null
        } else {
          _tmpLastMessageSenderId = _stmt.getText(_columnIndexOfLastMessageSenderId)
        }
        _result =
            ChatEntity(_tmpId,_tmpTitle,_tmpLastMessagePreview,_tmpLastMessageTime,_tmpIsPinned,_tmpIsArchived,_tmpDirectRecipientUserId,_tmpDirectRecipientPhone,_tmpIsProvisional,_tmpLastMessageSenderId)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getAllChatsWithKnownPhone(): List<ChatEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM chats WHERE directRecipientPhone IS NOT NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt,
          "lastMessagePreview")
      val _columnIndexOfLastMessageTime: Int = getColumnIndexOrThrow(_stmt, "lastMessageTime")
      val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
      val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
      val _columnIndexOfDirectRecipientUserId: Int = getColumnIndexOrThrow(_stmt,
          "directRecipientUserId")
      val _columnIndexOfDirectRecipientPhone: Int = getColumnIndexOrThrow(_stmt,
          "directRecipientPhone")
      val _columnIndexOfIsProvisional: Int = getColumnIndexOrThrow(_stmt, "isProvisional")
      val _columnIndexOfLastMessageSenderId: Int = getColumnIndexOrThrow(_stmt,
          "lastMessageSenderId")
      val _result: MutableList<ChatEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ChatEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpLastMessagePreview: String
        _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
        val _tmpLastMessageTime: String?
        if (_stmt.isNull(_columnIndexOfLastMessageTime)) {
          _tmpLastMessageTime = null
        } else {
          _tmpLastMessageTime = _stmt.getText(_columnIndexOfLastMessageTime)
        }
        val _tmpIsPinned: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
        _tmpIsPinned = _tmp != 0
        val _tmpIsArchived: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsArchived).toInt()
        _tmpIsArchived = _tmp_1 != 0
        val _tmpDirectRecipientUserId: String?
        if (_stmt.isNull(_columnIndexOfDirectRecipientUserId)) {
          _tmpDirectRecipientUserId = null
        } else {
          _tmpDirectRecipientUserId = _stmt.getText(_columnIndexOfDirectRecipientUserId)
        }
        val _tmpDirectRecipientPhone: String?
        if (_stmt.isNull(_columnIndexOfDirectRecipientPhone)) {
          _tmpDirectRecipientPhone = null
        } else {
          _tmpDirectRecipientPhone = _stmt.getText(_columnIndexOfDirectRecipientPhone)
        }
        val _tmpIsProvisional: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfIsProvisional).toInt()
        _tmpIsProvisional = _tmp_2 != 0
        val _tmpLastMessageSenderId: String?
        if (_stmt.isNull(_columnIndexOfLastMessageSenderId)) {
          _tmpLastMessageSenderId = null
        } else {
          _tmpLastMessageSenderId = _stmt.getText(_columnIndexOfLastMessageSenderId)
        }
        _item = ChatEntity(_tmpId,_tmpTitle,_tmpLastMessagePreview,_tmpLastMessageTime,_tmpIsPinned,_tmpIsArchived,_tmpDirectRecipientUserId,_tmpDirectRecipientPhone,_tmpIsProvisional,_tmpLastMessageSenderId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getAllDeletedChatInfo(): List<LocallyDeletedChatEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM locally_deleted_chats"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _columnIndexOfLastMessageTimeAtDeletion: Int = getColumnIndexOrThrow(_stmt,
          "lastMessageTimeAtDeletion")
      val _result: MutableList<LocallyDeletedChatEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: LocallyDeletedChatEntity
        val _tmpChatId: String
        _tmpChatId = _stmt.getText(_columnIndexOfChatId)
        val _tmpLastMessageTimeAtDeletion: String?
        if (_stmt.isNull(_columnIndexOfLastMessageTimeAtDeletion)) {
          _tmpLastMessageTimeAtDeletion = null
        } else {
          _tmpLastMessageTimeAtDeletion = _stmt.getText(_columnIndexOfLastMessageTimeAtDeletion)
        }
        _item = LocallyDeletedChatEntity(_tmpChatId,_tmpLastMessageTimeAtDeletion)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getAllClearedChatInfo(): List<LocallyClearedChatEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM locally_cleared_chats"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _columnIndexOfLastMessageTimeAtClear: Int = getColumnIndexOrThrow(_stmt,
          "lastMessageTimeAtClear")
      val _result: MutableList<LocallyClearedChatEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: LocallyClearedChatEntity
        val _tmpChatId: String
        _tmpChatId = _stmt.getText(_columnIndexOfChatId)
        val _tmpLastMessageTimeAtClear: String?
        if (_stmt.isNull(_columnIndexOfLastMessageTimeAtClear)) {
          _tmpLastMessageTimeAtClear = null
        } else {
          _tmpLastMessageTimeAtClear = _stmt.getText(_columnIndexOfLastMessageTimeAtClear)
        }
        _item = LocallyClearedChatEntity(_tmpChatId,_tmpLastMessageTimeAtClear)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteChatsNotIn(keepIds: Set<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM chats WHERE isProvisional = 0 AND id NOT IN (")
    val _inputSize: Int = keepIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in keepIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setPinned(
    chatId: String,
    pinned: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chats SET isPinned = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (pinned) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, chatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setArchived(
    chatId: String,
    archived: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chats SET isArchived = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (archived) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, chatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateChatTitle(chatId: String, title: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE chats SET title = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      _stmt.bindText(_argIndex, chatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteChatById(chatId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM chats WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, chatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markChatDeleted(chatId: String, lastMessageTime: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "INSERT OR REPLACE INTO locally_deleted_chats (chatId, lastMessageTimeAtDeletion) VALUES (?, ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, chatId)
      _argIndex = 2
      if (lastMessageTime == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, lastMessageTime)
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearDeletedMark(chatId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM locally_deleted_chats WHERE chatId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, chatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markChatCleared(chatId: String, clearedAt: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "INSERT OR REPLACE INTO locally_cleared_chats (chatId, lastMessageTimeAtClear) VALUES (?, ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, chatId)
      _argIndex = 2
      if (clearedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, clearedAt)
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearClearedMark(chatId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM locally_cleared_chats WHERE chatId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, chatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
