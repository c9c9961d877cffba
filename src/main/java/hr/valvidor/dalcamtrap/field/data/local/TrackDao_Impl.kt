/*
 * Implements TrackDao over Room's SQLite connection API: each method prepares its SQL, binds
 * arguments by 1-based position, steps the statement and closes it in a finally block. Reads
 * rebuild TrackPointEntity from the six track_points columns, found by name. The insert adapter is
 * built once in init and reused by every insertAll call on the shared __db.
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

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class TrackDao_Impl(
  __db: RoomDatabase,
) : TrackDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTrackPointEntity: EntityInsertAdapter<TrackPointEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTrackPointEntity = object : EntityInsertAdapter<TrackPointEntity>() {
      // nullif stores a localId of 0 as NULL, so SQLite generates the key for a new point; any
      // other localId is written as given, and OR REPLACE overwrites the row with that key.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `track_points` (`localId`,`stationId`,`trackId`,`seq`,`lat`,`lon`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackPointEntity) {
        // Indexes 1 to 6 follow the column list above; Int fields are widened because bindLong is
        // the only integer binder.
        statement.bindLong(1, entity.localId)
        statement.bindLong(2, entity.stationId.toLong())
        statement.bindLong(3, entity.trackId.toLong())
        statement.bindLong(4, entity.seq.toLong())
        statement.bindDouble(5, entity.lat)
        statement.bindDouble(6, entity.lon)
      }
    }
  }

  /**
   * Writable and inside one transaction, so a list of points is inserted all or nothing; an empty
   * list inserts nothing.
   */
  public override suspend fun insertAll(items: List<TrackPointEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackPointEntity.insert(_connection, items)
  }

  public override fun observePoints(stationId: Int): Flow<List<TrackPointEntity>> {
    val _sql: String = "SELECT * FROM track_points WHERE stationId = ? ORDER BY seq"
    // The flow re-runs this block after any write invalidates track_points and emits a fresh list
    // each time; false means the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("track_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _result: MutableList<TrackPointEntity> = mutableListOf()
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, stationId.toLong())
        // Finding columns by name makes the SELECT * column order irrelevant; a missing column
        // throws instead of reading the wrong value.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfStationId: Int = getColumnIndexOrThrow(_stmt, "stationId")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        while (_stmt.step()) {
          val _item: TrackPointEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpStationId: Int
          // Integers come back as Long and are narrowed to Int; values written through insertAll
          // started as Int, so they round-trip unchanged.
          _tmpStationId = _stmt.getLong(_columnIndexOfStationId).toInt()
          val _tmpTrackId: Int
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          _item = TrackPointEntity(_tmpLocalId,_tmpStationId,_tmpTrackId,_tmpSeq,_tmpLat,_tmpLon)
          _result.add(_item)
        }
      } finally {
        // Closing in finally releases the statement even when binding or stepping throws.
        _stmt.close()
      }
      // A station with no points yields an empty list.
      _result
    }
  }

  public override suspend fun points(stationId: Int): List<TrackPointEntity> {
    val _sql: String = "SELECT * FROM track_points WHERE stationId = ? ORDER BY seq"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _result: MutableList<TrackPointEntity> = mutableListOf()
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, stationId.toLong())
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfStationId: Int = getColumnIndexOrThrow(_stmt, "stationId")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        while (_stmt.step()) {
          val _item: TrackPointEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpStationId: Int
          _tmpStationId = _stmt.getLong(_columnIndexOfStationId).toInt()
          val _tmpTrackId: Int
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          _item = TrackPointEntity(_tmpLocalId,_tmpStationId,_tmpTrackId,_tmpSeq,_tmpLat,_tmpLon)
          _result.add(_item)
        }
      } finally {
        _stmt.close()
      }
      _result
    }
  }

  public override suspend fun deleteForStation(stationId: Int): Unit {
    val _sql: String = "DELETE FROM track_points WHERE stationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, stationId.toLong())
        // One step runs the DELETE; an unknown stationId matches no rows and changes nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reassignStation(oldStationId: Int, newStationId: Int): Unit {
    val _sql: String = "UPDATE track_points SET stationId = ? WHERE stationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, newStationId.toLong())
        // The SET value binds first and the WHERE value second, matching the order of the
        // placeholders; swapping them would move the wrong station's points.
        _argIndex = 2
        _stmt.bindLong(_argIndex, oldStationId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps directly to a Long, Int or Double.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
