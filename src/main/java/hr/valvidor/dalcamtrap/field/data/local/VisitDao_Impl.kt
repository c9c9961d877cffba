/*
 * Implements VisitDao on a RoomDatabase by preparing one SQLite statement per call, binding Int
 * arguments as longs and closing the statement in a finally block. Writes go through
 * performSuspending with a writable transaction, and inserts reuse one adapter built at
 * construction. Reads for a station are wrapped in createFlow, which watches the visits table and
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
public class VisitDao_Impl(
  __db: RoomDatabase,
) : VisitDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfVisitEntity: EntityInsertAdapter<VisitEntity>
  init {
    this.__db = __db
    // The adapter's column list fixes the bind positions 1 to 5 used below, so both must keep the
    // same order.
    this.__insertAdapterOfVisitEntity = object : EntityInsertAdapter<VisitEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `visits` (`id`,`stationId`,`notes`,`dateLabel`,`owner`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VisitEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.stationId.toLong())
        statement.bindText(3, entity.notes)
        // Only dateLabel is nullable, so it alone needs a NULL bind; notes and owner are bound as
        // text directly.
        val _tmpDateLabel: String? = entity.dateLabel
        if (_tmpDateLabel == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpDateLabel)
        }
        statement.bindText(5, entity.owner)
      }
    }
  }

  /**
   * Flags are read-only false and in-transaction true, so the whole list is written inside one
   * transaction.
   */
  public override suspend fun upsertAll(items: List<VisitEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVisitEntity.insert(_connection, items)
  }

  public override fun observeForStation(stationId: Int): Flow<List<VisitEntity>> {
    val _sql: String = "SELECT * FROM visits WHERE stationId = ? ORDER BY dateLabel DESC, id DESC"
    // The false flag runs the query outside a transaction; the table list names what must change
    // before the flow queries again.
    return createFlow(__db, false, arrayOf("visits")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, stationId.toLong())
        // Columns are found by name because SELECT * fixes no order; a missing column throws here
        // instead of returning a wrong value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStationId: Int = getColumnIndexOrThrow(_stmt, "stationId")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfDateLabel: Int = getColumnIndexOrThrow(_stmt, "dateLabel")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _result: MutableList<VisitEntity> = mutableListOf()
        // No matching rows leave the list empty, so the flow emits an empty list.
        while (_stmt.step()) {
          val _item: VisitEntity
          val _tmpId: Int
          // SQLite integers come back as Long and are narrowed to the entity's Int fields.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStationId: Int
          _tmpStationId = _stmt.getLong(_columnIndexOfStationId).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpDateLabel: String?
          if (_stmt.isNull(_columnIndexOfDateLabel)) {
            _tmpDateLabel = null
          } else {
            _tmpDateLabel = _stmt.getText(_columnIndexOfDateLabel)
          }
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          _item = VisitEntity(_tmpId,_tmpStationId,_tmpNotes,_tmpDateLabel,_tmpOwner)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun minId(): Int {
    val _sql: String = "SELECT COALESCE(MIN(id), 0) FROM visits"
    // The true flag marks this as a read-only call with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate query always returns one row, so the else branch only guards a step that
        // finds none.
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

  public override suspend fun deleteForStation(stationId: Int) {
    val _sql: String = "DELETE FROM visits WHERE stationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, stationId.toLong())
        // One step runs the DELETE; no count of removed rows is returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteServerForStation(stationId: Int) {
    val _sql: String = "DELETE FROM visits WHERE stationId = ? AND id > 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, stationId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reassignStation(oldStationId: Int, newStationId: Int) {
    val _sql: String = "UPDATE visits SET stationId = ? WHERE stationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, newStationId.toLong())
        // Binds follow the placeholder order, new id for SET then old id for WHERE;
        // reassignStation(-4, 12) binds 12 then -4.
        _argIndex = 2
        _stmt.bindLong(_argIndex, oldStationId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteLocalPending() {
    val _sql: String = "DELETE FROM visits WHERE id < 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // With no arguments this removes negative-id visits of every station at once.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is Int or String, so the list of required converters is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
