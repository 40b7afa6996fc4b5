/*
 * Maps rows of the SQLite table download_job to DownloadJobEntity objects and back through Room's
 * connection API. Writes run through performSuspending on a writable connection inside a
 * transaction. One-shot reads use a read-only connection, and the two observe methods wrap their
 * query in createFlow so it runs again whenever download_job changes. Every read binds its
 * arguments, finds the seven column positions by name, and decodes each row the same way, with the
 * shared converter turning the state text into DownloadState. Each prepared statement is closed in
 * a finally block, so a failure while binding or decoding does not leave it open.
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
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "ArrayInDataClass",
  "EnumEntryName",
  "RemoveRedundantQualifierName",
  "UNCHECKED_CAST",
  "UnnecessaryVariable",
)
public class DownloadJobDao_Impl(
  __db: RoomDatabase,
) : DownloadJobDao {
  private val __db: RoomDatabase

  private val __downloadStateConverter: DownloadStateConverter = DownloadStateConverter()

  /**
   * Built in init because its bind method uses the converter field above, which is already set by
   * the time init runs.
   */
  private val __insertAdapterOfDownloadJobEntity: EntityInsertAdapter<DownloadJobEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfDownloadJobEntity = object : EntityInsertAdapter<DownloadJobEntity>() {
      // INSERT OR IGNORE turns a conflicting insert into a silent no-op. If the new row clashes
      // with an existing one on a primary or unique key, the stored row keeps its state and
      // progress and no error is raised.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `download_job` (`mediaId`,`state`,`localPath`,`progressBytes`,`totalBytes`,`retryCount`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      // Placeholder positions are 1-based and must follow the column order in createQuery.
      // Swapping two bind calls for same-typed columns would store values in the wrong columns
      // without any error.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadJobEntity) {
        statement.bindText(1, entity.mediaId)
        val _tmp: String = __downloadStateConverter.fromDownloadState(entity.state)
        statement.bindText(2, _tmp)
        val _tmpLocalPath: String? = entity.localPath
        // A null localPath is bound as SQL NULL rather than text, so readers can detect it with
        // isNull.
        if (_tmpLocalPath == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLocalPath)
        }
        statement.bindLong(4, entity.progressBytes)
        statement.bindLong(5, entity.totalBytes)
        // SQLite keeps integers as 64-bit values, so the Int retry count is widened here and
        // narrowed back with toInt on every read. A value written from an Int round-trips
        // unchanged.
        statement.bindLong(6, entity.retryCount.toLong())
        statement.bindLong(7, entity.updatedAt)
      }
    }
  }

  /**
   * Returns nothing, so a caller cannot tell whether the row was inserted or ignored. A later
   * getByMediaId shows what is actually stored.
   */
  public override suspend fun insertIfAbsent(entity: DownloadJobEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadJobEntity.insert(_connection, entity)
  }

  /**
   * Emits the job for mediaId, or null while none exists. It emits again each time download_job is
   * invalidated by a write through this database, including writes to other rows, so consecutive
   * values may be equal.
   */
  public override fun observe(mediaId: String): Flow<DownloadJobEntity?> {
    val _sql: String = "SELECT * FROM download_job WHERE mediaId = ? LIMIT 1"
    // createFlow re-runs this lambda for each emission, preparing a fresh statement every time and
    // closing it in finally.
    return createFlow(__db, false, arrayOf("download_job")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        // Positions are looked up by name in the SELECT * result. A column that is renamed or
        // dropped in the table makes this throw rather than read the wrong value.
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProgressBytes: Int = getColumnIndexOrThrow(_stmt, "progressBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Stays null when step finds no row with that mediaId. Otherwise only the first row is
        // decoded, and LIMIT 1 stops SQLite from producing more.
        val _result: DownloadJobEntity?
        if (_stmt.step()) {
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpState: DownloadState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __downloadStateConverter.toDownloadState(_tmp)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpProgressBytes: Long
          _tmpProgressBytes = _stmt.getLong(_columnIndexOfProgressBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are passed by position, so they must stay in the order of
          // DownloadJobEntity's constructor parameters.
          _result = DownloadJobEntity(_tmpMediaId,_tmpState,_tmpLocalPath,_tmpProgressBytes,_tmpTotalBytes,_tmpRetryCount,_tmpUpdatedAt)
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
   * Runs the same query as observe, but once, on a read-only connection without a transaction.
   * Returns null when no job has that mediaId.
   */
  public override suspend fun getByMediaId(mediaId: String): DownloadJobEntity? {
    val _sql: String = "SELECT * FROM download_job WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProgressBytes: Int = getColumnIndexOrThrow(_stmt, "progressBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: DownloadJobEntity?
        if (_stmt.step()) {
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpState: DownloadState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __downloadStateConverter.toDownloadState(_tmp)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpProgressBytes: Long
          _tmpProgressBytes = _stmt.getLong(_columnIndexOfProgressBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = DownloadJobEntity(_tmpMediaId,_tmpState,_tmpLocalPath,_tmpProgressBytes,_tmpTotalBytes,_tmpRetryCount,_tmpUpdatedAt)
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
   * The IN list is built at call time with one placeholder per id. For [a, b, c] the SQL ends in
   * IN (?,?,?), and the loop binds a, b and c to positions 1, 2 and 3. An empty list gives IN (),
   * which SQLite accepts and which matches no rows. With no ORDER BY, rows come back in SQLite's
   * order rather than input order, and an id listed twice still yields its row once.
   */
  public override suspend fun getAllForMediaIds(mediaIds: List<String>): List<DownloadJobEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM download_job WHERE mediaId IN (")
    val _inputSize: Int = mediaIds.size
    // Very long lists can exceed SQLite's limit on bound parameters and then fail when the
    // statement is prepared.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in mediaIds) {
          // _argIndex advances once per id, so the n-th id fills the n-th placeholder.
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProgressBytes: Int = getColumnIndexOrThrow(_stmt, "progressBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DownloadJobEntity> = mutableListOf()
        // Collects every matching row; no match gives an empty list, never null.
        while (_stmt.step()) {
          val _item_1: DownloadJobEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpState: DownloadState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __downloadStateConverter.toDownloadState(_tmp)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpProgressBytes: Long
          _tmpProgressBytes = _stmt.getLong(_columnIndexOfProgressBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 =
              DownloadJobEntity(_tmpMediaId,_tmpState,_tmpLocalPath,_tmpProgressBytes,_tmpTotalBytes,_tmpRetryCount,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks the job in the given state with the smallest updatedAt. For two such rows with updatedAt
   * 500 and 200, the 200 row is returned. Rows with equal updatedAt have no defined order between
   * them. Returns null when no job is in that state.
   */
  public override suspend fun getNextJob(state: DownloadState): DownloadJobEntity? {
    val _sql: String = """
        SELECT * FROM download_job
        WHERE state = ?
        ORDER BY updatedAt ASC
        LIMIT 1
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The state is converted with the same converter used on insert, so the bound text matches
        // the stored text exactly.
        val _tmp: String = __downloadStateConverter.fromDownloadState(state)
        _stmt.bindText(_argIndex, _tmp)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProgressBytes: Int = getColumnIndexOrThrow(_stmt, "progressBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: DownloadJobEntity?
        if (_stmt.step()) {
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpState: DownloadState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfState)
          _tmpState = __downloadStateConverter.toDownloadState(_tmp_1)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpProgressBytes: Long
          _tmpProgressBytes = _stmt.getLong(_columnIndexOfProgressBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = DownloadJobEntity(_tmpMediaId,_tmpState,_tmpLocalPath,_tmpProgressBytes,_tmpTotalBytes,_tmpRetryCount,_tmpUpdatedAt)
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
   * Returns all jobs in the state in no particular order, or an empty list when none match.
   */
  public override suspend fun getAllByState(state: DownloadState): List<DownloadJobEntity> {
    val _sql: String = "SELECT * FROM download_job WHERE state = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __downloadStateConverter.fromDownloadState(state)
        _stmt.bindText(_argIndex, _tmp)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProgressBytes: Int = getColumnIndexOrThrow(_stmt, "progressBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DownloadJobEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadJobEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpState: DownloadState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfState)
          _tmpState = __downloadStateConverter.toDownloadState(_tmp_1)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpProgressBytes: Long
          _tmpProgressBytes = _stmt.getLong(_columnIndexOfProgressBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              DownloadJobEntity(_tmpMediaId,_tmpState,_tmpLocalPath,_tmpProgressBytes,_tmpTotalBytes,_tmpRetryCount,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is the Flow counterpart of getAllForMediaIds. The SQL, with its placeholder count, is
   * fixed when the method is called, but the query body walks mediaIds again on each re-run. The
   * list passed in must therefore keep its size for as long as the flow is collected.
   */
  public override fun observeAllForMediaIds(mediaIds: List<String>): Flow<List<DownloadJobEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM download_job WHERE mediaId IN (")
    val _inputSize: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Any write to download_job triggers a fresh query and a new list, even when none of the
    // listed ids changed.
    return createFlow(__db, false, arrayOf("download_job")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in mediaIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProgressBytes: Int = getColumnIndexOrThrow(_stmt, "progressBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DownloadJobEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: DownloadJobEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpState: DownloadState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __downloadStateConverter.toDownloadState(_tmp)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpProgressBytes: Long
          _tmpProgressBytes = _stmt.getLong(_columnIndexOfProgressBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 =
              DownloadJobEntity(_tmpMediaId,_tmpState,_tmpLocalPath,_tmpProgressBytes,_tmpTotalBytes,_tmpRetryCount,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites every column except mediaId for one job: bytesWritten goes into progressBytes and
   * timestamp into updatedAt. It returns the count of changed rows, which is 0 when no job has
   * that mediaId, so callers can detect a missing row.
   */
  public override suspend fun updateState(
    mediaId: String,
    state: DownloadState,
    localPath: String?,
    bytesWritten: Long,
    totalBytes: Long,
    retryCount: Int,
    timestamp: Long,
  ): Int {
    // Parameter positions follow the SET list and then the WHERE clause: state 1, localPath 2,
    // progressBytes 3, totalBytes 4, retryCount 5, updatedAt 6, mediaId 7.
    val _sql: String = """
        UPDATE download_job
        SET state = ?, localPath = ?, progressBytes = ?,
            totalBytes = ?, retryCount = ?, updatedAt = ?
        WHERE mediaId = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __downloadStateConverter.fromDownloadState(state)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        // A null localPath clears the stored path to NULL rather than keeping the old one.
        if (localPath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, localPath)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, bytesWritten)
        _argIndex = 4
        _stmt.bindLong(_argIndex, totalBytes)
        _argIndex = 5
        _stmt.bindLong(_argIndex, retryCount.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 7
        _stmt.bindText(_argIndex, mediaId)
        _stmt.step()
        // Reads the change count for the statement just stepped on this connection, so it has to
        // come directly after step and before any other write.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only progressBytes, totalBytes and updatedAt, leaving state, localPath and retryCount
   * as they are. It returns Unit, so an unknown mediaId changes nothing and reports nothing.
   */
  public override suspend fun updateProgress(
    mediaId: String,
    progress: Long,
    total: Long,
    updatedAt: Long,
  ) {
    val _sql: String = """
        UPDATE download_job
        SET progressBytes = ?, totalBytes = ?, updatedAt = ?
        WHERE mediaId = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, progress)
        _argIndex = 2
        _stmt.bindLong(_argIndex, total)
        _argIndex = 3
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 4
        _stmt.bindText(_argIndex, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that has no row is a silent no-op. When a row is removed, an open observe flow
   * for it emits null and an observeAllForMediaIds flow emits a shorter list.
   */
  public override suspend fun delete(mediaId: String) {
    val _sql: String = "DELETE FROM download_job WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because DownloadStateConverter is created inside this class, so no type converters
     * need to be supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
