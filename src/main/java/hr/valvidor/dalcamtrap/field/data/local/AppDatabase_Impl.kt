/*
 * Builds and checks the on-device SQLite schema for five tables (stations, photos, track_points,
 * visits, outbox) and hands out one DAO per table. The Room base class drives the open delegate:
 * createAllTables runs on a fresh file, onPreMigrate and onValidateSchema run around migrations,
 * and onOpen starts change tracking. The same five table names appear in createAllTables,
 * dropAllTables, the invalidation tracker and clearAllTables, so any table added or renamed must
 * change in all four places. DAOs are built on first use and receive this database object, which
 * runs their queries.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to stations() still build a
   * single StationDao_Impl, and every later call returns that same instance.
   */
  private val _stationDao: Lazy<StationDao> = lazy {
    StationDao_Impl(this)
  }

  private val _photoDao: Lazy<PhotoDao> = lazy {
    PhotoDao_Impl(this)
  }

  /**
   * The accessor for this DAO is tracks(), although the table it serves is named track_points.
   */
  private val _trackDao: Lazy<TrackDao> = lazy {
    TrackDao_Impl(this)
  }

  private val _visitDao: Lazy<VisitDao> = lazy {
    VisitDao_Impl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 8 is compared with the version stored in the database file to decide whether
    // migrations run. The first hash is the value written into room_master_table below and checked
    // on open, so the two must stay identical whenever the schema changes.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8, "f6888e7f832b585b5314c2693e773646", "d19a172af1f3d840657451322a558f65") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Stations have no AUTOINCREMENT, so the caller must supply id, and inserting an existing
        // id conflicts. Only latitude, longitude, lastVisitDate and altitude accept NULL, and the
        // flags are stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stations` (`id` INTEGER NOT NULL, `projectId` INTEGER NOT NULL, `code` TEXT NOT NULL, `name` TEXT NOT NULL, `notes` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `lastVisitDate` TEXT, `altitude` INTEGER, `mapColorHex` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `selected` INTEGER NOT NULL, `dirtyNotes` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL, `isLocalNew` INTEGER NOT NULL, `clientId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photos` (`id` INTEGER NOT NULL, `stationId` INTEGER NOT NULL, `caption` TEXT NOT NULL, `takenAt` TEXT, `url` TEXT NOT NULL, `originalUrl` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // localId is assigned by SQLite, while trackId and seq carry the point order. Nothing
        // makes (trackId, seq) unique, so the same pair can be stored twice.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track_points` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stationId` INTEGER NOT NULL, `trackId` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `visits` (`id` INTEGER NOT NULL, `stationId` INTEGER NOT NULL, `notes` TEXT NOT NULL, `dateLabel` TEXT, `owner` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // createdAt is stored as INTEGER and is the sort key for the outbox pending queries, so
        // rows are read oldest first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `lastError` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The row key is fixed, so INSERT OR REPLACE overwrites a single row instead of adding a
        // new one on each create.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f6888e7f832b585b5314c2693e773646')")
      }

      // Drops only the five entity tables and leaves room_master_table in place. A later
      // createAllTables then rewrites its hash row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `stations`")
        connection.execSQL("DROP TABLE IF EXISTS `photos`")
        connection.execSQL("DROP TABLE IF EXISTS `track_points`")
        connection.execSQL("DROP TABLE IF EXISTS `visits`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
      }

      // No seed rows are inserted, so a new database starts with all five tables empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Without this call, Flow queries such as observePendingCount would not re-emit after writes
      // to their tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes FTS sync triggers before migration steps. The empty shadow-table map in
      // createInvalidationTracker shows that none of these tables is FTS.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, this builds the expected TableInfo, reads the live one with TableInfo.read
      // and compares the two. It returns at the first mismatch, in the order stations, photos,
      // track_points, visits, outbox. A broken photos table therefore hides any fault in the
      // tables after it.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsStations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, NOT NULL, primary-key position and default. Position 1
        // marks the only key column, and 0 means the column is not part of the key.
        _columnsStations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("projectId", TableInfo.Column("projectId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("code", TableInfo.Column("code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false must match the nullable REAL in CREATE TABLE. Making latitude non-null in
        // the entity without a migration makes validation fail.
        _columnsStations.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("lastVisitDate", TableInfo.Column("lastVisitDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("altitude", TableInfo.Column("altitude", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("mapColorHex", TableInfo.Column("mapColorHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("selected", TableInfo.Column("selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("dirtyNotes", TableInfo.Column("dirtyNotes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("isLocalNew", TableInfo.Column("isLocalNew", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStations.put("clientId", TableInfo.Column("clientId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // With no foreign keys or indices, deleting a station does not touch rows in photos,
        // track_points or visits that carry its stationId.
        val _foreignKeysStations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStations: TableInfo = TableInfo("stations", _columnsStations, _foreignKeysStations, _indicesStations)
        val _existingStations: TableInfo = TableInfo.read(connection, "stations")
        // Equality covers the table name, every column's type, nullability and key position, and
        // the foreign keys and indices. An extra live column alone is enough to fail.
        if (!_infoStations.equals(_existingStations)) {
          // The failure message names the table and the entity class, then prints the expected and
          // found structures one after the other.
          return ValidationResult(false, """
              |stations(hr.valvidor.dalcamtrap.field.data.local.StationEntity).
              | Expected:
              |""".trimMargin() + _infoStations + """
              |
              | Found:
              |""".trimMargin() + _existingStations)
        }
        // The photos check follows the same pattern. Only takenAt may be NULL, and id is the
        // single key column.
        val _columnsPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhotos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("stationId", TableInfo.Column("stationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("caption", TableInfo.Column("caption", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("takenAt", TableInfo.Column("takenAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("originalUrl", TableInfo.Column("originalUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPhotos: TableInfo = TableInfo("photos", _columnsPhotos, _foreignKeysPhotos, _indicesPhotos)
        val _existingPhotos: TableInfo = TableInfo.read(connection, "photos")
        if (!_infoPhotos.equals(_existingPhotos)) {
          return ValidationResult(false, """
              |photos(hr.valvidor.dalcamtrap.field.data.local.PhotoEntity).
              | Expected:
              |""".trimMargin() + _infoPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingPhotos)
        }
        val _columnsTrackPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // localId counts as key position 1 even though SQLite fills it in itself.
        _columnsTrackPoints.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("stationId", TableInfo.Column("stationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("trackId", TableInfo.Column("trackId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrackPoints: TableInfo = TableInfo("track_points", _columnsTrackPoints, _foreignKeysTrackPoints, _indicesTrackPoints)
        val _existingTrackPoints: TableInfo = TableInfo.read(connection, "track_points")
        if (!_infoTrackPoints.equals(_existingTrackPoints)) {
          return ValidationResult(false, """
              |track_points(hr.valvidor.dalcamtrap.field.data.local.TrackPointEntity).
              | Expected:
              |""".trimMargin() + _infoTrackPoints + """
              |
              | Found:
              |""".trimMargin() + _existingTrackPoints)
        }
        // In visits, dateLabel is the only nullable column, matching the CREATE TABLE statement.
        val _columnsVisits: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVisits.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisits.put("stationId", TableInfo.Column("stationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisits.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisits.put("dateLabel", TableInfo.Column("dateLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisits.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVisits: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVisits: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVisits: TableInfo = TableInfo("visits", _columnsVisits, _foreignKeysVisits, _indicesVisits)
        val _existingVisits: TableInfo = TableInfo.read(connection, "visits")
        if (!_infoVisits.equals(_existingVisits)) {
          return ValidationResult(false, """
              |visits(hr.valvidor.dalcamtrap.field.data.local.VisitEntity).
              | Expected:
              |""".trimMargin() + _infoVisits + """
              |
              | Found:
              |""".trimMargin() + _existingVisits)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // createdAt is checked as a non-null INTEGER, matching the millisecond Long default in
        // OutboxEntity.
        _columnsOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = TableInfo.read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return ValidationResult(false, """
              |outbox(hr.valvidor.dalcamtrap.field.data.local.OutboxEntity).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        // This is reached only when all five live tables equal their expected form.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose writes notify observers. Both maps are empty because there are no FTS
   * tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "stations", "photos", "track_points", "visits", "outbox")
  }

  public override fun clearAllTables() {
    // Deletes every row from the five listed tables but keeps the tables themselves. The false
    // flag reflects that no table declares foreign keys.
    super.performClear(false, "stations", "photos", "track_points", "visits", "outbox")
  }

  /**
   * Maps each DAO interface to the type converters its implementation needs, so the base class can
   * check they were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(StationDao::class, StationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PhotoDao::class, PhotoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TrackDao::class, TrackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VisitDao::class, VisitDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec is required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations are produced. Any step up to version 8 relies only on migrations supplied
   * when the database is built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily built DAO, so repeated calls share one instance.
   */
  public override fun stations(): StationDao = _stationDao.value

  public override fun photos(): PhotoDao = _photoDao.value

  public override fun tracks(): TrackDao = _trackDao.value

  public override fun visits(): VisitDao = _visitDao.value

  public override fun outbox(): OutboxDao = _outboxDao.value
}
