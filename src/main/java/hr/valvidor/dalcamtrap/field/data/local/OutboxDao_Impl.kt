/*
 * Implements OutboxDao on a RoomDatabase by preparing one SQLite statement per call, binding its
 * arguments by 1-based position and closing the statement in a finally block. Writes go through
 * performSuspending with a writable transaction, and inserts reuse one adapter built at
 * construction. The pending count is wrapped in createFlow, which watches the outbox table and
 * re-runs the query after writes to it.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(
    "NAME_SHADOWING",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
public class OutboxDao_Impl(
  __db: RoomDatabase,
) : OutboxDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfOutboxEntity: EntityInsertAdapter<OutboxEntity>
  init {
    this.__db = __db
    // A plain @Insert aborts on conflict. nullif stores an id of 0 as NULL, so SQLite generates
    // the key for a new row; the bind positions 1 to 6 follow the column list.
    this.__insertAdapterOfOutboxEntity = object : EntityInsertAdapter<OutboxEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `outbox` (`id`,`kind`,`payloadJson`,`createdAt`,`status`,`lastError`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.payloadJson)
        statement.bindLong(4, entity.createdAt)
        statement.bindText(5, entity.status)
        statement.bindText(6, entity.lastError)
      }
    }
  }

  /**
   * Returns the row id SQLite assigned to the new entry.
   */
  public override suspend fun insert(item: OutboxEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfOutboxEntity.insertAndReturnId(_connection, item)
    _result
  }

  public override suspend fun pending(): List<OutboxEntity> {
    val _sql: String = "SELECT * FROM outbox WHERE status = 'pending' ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because SELECT * fixes no order.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<OutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          _item = OutboxEntity(_tmpId,_tmpKind,_tmpPayloadJson,_tmpCreatedAt,_tmpStatus,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM outbox WHERE status = 'pending'"
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT always returns one row; the else branch only guards a step that finds none.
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

  public override suspend fun pendingByKind(kind: String): List<OutboxEntity> {
    val _sql: String = "SELECT * FROM outbox WHERE status = 'pending' AND kind = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        // Columns are found by name because SELECT * fixes no order.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<OutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          _item = OutboxEntity(_tmpId,_tmpKind,_tmpPayloadJson,_tmpCreatedAt,_tmpStatus,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingCountsByKind(): List<OutboxKindCount> {
    val _sql: String = "SELECT kind, COUNT(*) AS cnt FROM outbox WHERE status = 'pending' GROUP BY kind ORDER BY kind"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCnt: Int = getColumnIndexOrThrow(_stmt, "cnt")
        val _result: MutableList<OutboxKindCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxKindCount
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCnt: Int
          _tmpCnt = _stmt.getLong(_columnIndexOfCnt).toInt()
          _item = OutboxKindCount(_tmpKind,_tmpCnt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(
    id: Long,
    status: String,
    error: String,
  ) {
    val _sql: String = "UPDATE outbox SET status = ?, lastError = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binds follow the placeholder order: status, then error, then id.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, error)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM outbox WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is Long or String, so the list of required converters is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
