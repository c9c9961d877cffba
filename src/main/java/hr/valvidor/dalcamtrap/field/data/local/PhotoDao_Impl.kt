package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint")
@Generated(value = ["androidx.room.RoomProcessor"])
public class PhotoDao_Impl(
  __db: RoomDatabase,
) : PhotoDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPhotoEntity: androidx.room.EntityInsertAdapter<PhotoEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfPhotoEntity = object : androidx.room.EntityInsertAdapter<PhotoEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `photos` (`id`,`stationId`,`caption`,`takenAt`,`url`,`originalUrl`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PhotoEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.stationId.toLong())
        statement.bindText(3, entity.caption)
        val _tmpTakenAt: String? = entity.takenAt
        if (_tmpTakenAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTakenAt)
        }
        statement.bindText(5, entity.url)
        statement.bindText(6, entity.originalUrl)
      }
    }
  }

  public override suspend fun upsertAll(items: List<PhotoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPhotoEntity.insert(_connection, items)
  }

  public override fun observeForStation(stationId: Int): Flow<List<PhotoEntity>> {
    val _sql: String = "SELECT * FROM photos WHERE stationId = ? ORDER BY takenAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, stationId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStationId: Int = getColumnIndexOrThrow(_stmt, "stationId")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfTakenAt: Int = getColumnIndexOrThrow(_stmt, "takenAt")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfOriginalUrl: Int = getColumnIndexOrThrow(_stmt, "originalUrl")
        val _result: MutableList<PhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhotoEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStationId: Int
          _tmpStationId = _stmt.getLong(_columnIndexOfStationId).toInt()
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpTakenAt: String?
          if (_stmt.isNull(_columnIndexOfTakenAt)) {
            _tmpTakenAt = null
          } else {
            _tmpTakenAt = _stmt.getText(_columnIndexOfTakenAt)
          }
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpOriginalUrl: String
          _tmpOriginalUrl = _stmt.getText(_columnIndexOfOriginalUrl)
          _item = PhotoEntity(_tmpId,_tmpStationId,_tmpCaption,_tmpTakenAt,_tmpUrl,_tmpOriginalUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun minId(): Int {
    val _sql: String = "SELECT COALESCE(MIN(id), 0) FROM photos"
    return performSuspending(__db, true, false) { _connection ->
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
  }

  public override suspend fun deleteForStation(stationId: Int) {
    val _sql: String = "DELETE FROM photos WHERE stationId = ?"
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

  public override suspend fun deleteById(id: Int) {
    val _sql: String = "DELETE FROM photos WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reassignStation(oldStationId: Int, newStationId: Int) {
    val _sql: String = "UPDATE photos SET stationId = ? WHERE stationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, newStationId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, oldStationId.toLong())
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
