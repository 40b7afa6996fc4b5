/*
 * Implements PendingSyncDao against the pending_sync_operations table, a queue of per-message sync
 * operations keyed by the pair (messageId, operation). Writes run through performSuspending as
 * writable calls inside a transaction, and one-shot reads run as read-only calls outside one. A
 * row's life is enqueue, then recordAttempt on each try, then confirm, which removes it.
 * observePendingDeleteOrEditMessageIds re-runs its query whenever the table changes, so callers
 * see rows appear and vanish as they are enqueued and confirmed.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class PendingSyncDao_Impl(
  __db: RoomDatabase,
) : PendingSyncDao {
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR REPLACE, so inserting an entity whose (messageId, operation) pair already
   * exists overwrites that whole row rather than failing.
   */
  private val __insertAdapterOfPendingSyncEntity: EntityInsertAdapter<PendingSyncEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingSyncEntity = object : EntityInsertAdapter<PendingSyncEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `pending_sync_operations` (`messageId`,`operation`,`retryCount`,`lastAttemptAt`,`createdAt`) VALUES (?,?,?,?,?)"

      // Placeholder positions 1 to 5 must follow the column order in createQuery; retryCount is
      // widened to Long because SQLite binds integers as 64-bit.
      protected override fun bind(statement: SQLiteStatement, entity: PendingSyncEntity) {
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.operation)
        statement.bindLong(3, entity.retryCount.toLong())
        statement.bindLong(4, entity.lastAttemptAt)
        statement.bindLong(5, entity.createdAt)
      }
    }
  }

  /**
   * Because of the replace rule, re-enqueueing resets the row to the new entity's values: an
   * existing row with retryCount 3, enqueued again with retryCount 0, ends with 0.
   */
  public override suspend fun enqueue(op: PendingSyncEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPendingSyncEntity.insert(_connection, op)
  }

  /**
   * Returns rows oldest first by createdAt; an empty table gives an empty list.
   */
  public override suspend fun getAllPending(): List<PendingSyncEntity> {
    val _sql: String = "SELECT * FROM pending_sync_operations ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the row loop, and a missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<PendingSyncEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingSyncEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpRetryCount: Int
          // retryCount is stored as a 64-bit integer and narrowed back to Int here.
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpLastAttemptAt: Long
          _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              PendingSyncEntity(messageId = _tmpMessageId, operation = _tmpOperation,
              retryCount = _tmpRetryCount, lastAttemptAt = _tmpLastAttemptAt, createdAt =
              _tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * EXISTS always yields one row holding 0 or 1, so the else branch only guards against step
   * returning no row.
   */
  public override suspend fun hasPendingSync(messageId: String, operation: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM pending_sync_operations WHERE messageId = ? AND operation = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operation)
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
   * Lists only 'delete_for_everyone' and 'edit' rows; a message queued for both appears twice,
   * once per row.
   */
  public override fun observePendingDeleteOrEditMessageIds(): Flow<List<String>> {
    val _sql: String = "SELECT messageId FROM pending_sync_operations WHERE operation IN ('delete_for_everyone', 'edit')"
    // The table name array tells createFlow which table's changes trigger a new query and
    // emission.
    return createFlow(__db, false, arrayOf("pending_sync_operations")) { _connection ->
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
  }

  /**
   * Deletes just the row for this exact pair; a pair with no row changes nothing.
   */
  public override suspend fun confirm(messageId: String, operation: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_sync_operations WHERE messageId = ? AND operation = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, messageId)
      _argIndex = 2
      _stmt.bindText(_argIndex, operation)
      _stmt.step()
    }
  }

  /**
   * Bumps the count by one and stamps now as the last attempt, e.g. retryCount 2 becomes 3; a
   * missing pair updates no row.
   */
  public override suspend fun recordAttempt(
    messageId: String,
    operation: String,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE pending_sync_operations SET retryCount = retryCount + 1, lastAttemptAt = ? WHERE messageId = ? AND operation = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindText(_argIndex, messageId)
      _argIndex = 3
      _stmt.bindText(_argIndex, operation)
      _stmt.step()
    }
  }

  /**
   * Returns an empty list because every column maps directly to String, Int or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
