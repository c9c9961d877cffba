/*
 * Keeps the `stations` table in step with StationEntity objects through Room: it writes whole
 * entities, reads them back one at a time or as lists, and changes single columns by id.
 * Whole-entity writes go through one insert adapter that is built once and reused. Every read
 * prepares a statement, binds its arguments, looks up column positions by name, turns each row
 * into a StationEntity and closes the statement in a finally block. The observe methods run that
 * same read inside createFlow, which watches the stations table and runs the query again after any
 * write to it. So the upsert, update and delete methods here also push fresh results to every open
 * flow for that table.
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

/**
 * Stops the long SQL strings and the underscore-prefixed property names from failing the lint
 * rules for line length and property naming.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
class StationDao_Impl(private val __db: RoomDatabase) : StationDao {
    /**
     * Built once in init and reused by every upsertAll call. It owns the INSERT text and the rule
     * for where each entity field goes among the sixteen placeholders.
     */
    private val __insertAdapterOfStationEntity: EntityInsertAdapter<StationEntity>

    init {
        // The adapter is set up in the constructor, so it is ready before any method can call
        // upsertAll.
        this.__insertAdapterOfStationEntity =
            object : EntityInsertAdapter<StationEntity>() {
                // INSERT OR REPLACE makes this an upsert. When a row breaks a uniqueness
                // constraint, for example by having the same id as an existing row, SQLite deletes
                // the old row and inserts the new one, so every column takes the new entity's
                // value. The order of the column list sets the placeholder numbers that bind must
                // follow.
                protected override fun createQuery(): String {
                    return "INSERT OR REPLACE INTO `stations` (`id`,`projectId`,`code`,`name`,`notes`,`latitude`,`longitude`,`lastVisitDate`,`altitude`,`mapColorHex`,`isActive`,`selected`,`dirtyNotes`,`syncStatus`,`isLocalNew`,`clientId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                }

                // Fills placeholders 1 to 16 in the same order as the column list in createQuery.
                // Adding, removing or reordering a column means renumbering every bind below, or
                // values land in the wrong columns.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: StationEntity,
                ) {
                    // SQLite binding is 1-based, so id goes to placeholder 1. The Int is widened
                    // to Long because bindLong is the only integer binder.
                    statement.bindLong(1, entity.id.toLong())
                    statement.bindLong(2, entity.projectId.toLong())
                    // code, name and notes are non-null Strings, so they are bound as text with no
                    // null branch.
                    statement.bindText(3, entity.code)
                    statement.bindText(4, entity.name)
                    statement.bindText(5, entity.notes)
                    // Latitude is nullable, so a missing value is stored as SQL NULL rather than a
                    // number. Reads then turn it back into null through isNull.
                    val _tmpLatitude: Double? = entity.latitude
                    if (_tmpLatitude == null) {
                        statement.bindNull(6)
                    } else {
                        statement.bindDouble(6, _tmpLatitude)
                    }
                    // Longitude follows the same null rule as latitude, at placeholder 7.
                    val _tmpLongitude: Double? = entity.longitude
                    if (_tmpLongitude == null) {
                        statement.bindNull(7)
                    } else {
                        statement.bindDouble(7, _tmpLongitude)
                    }
                    // lastVisitDate is stored as text exactly as the entity holds it. This code
                    // does no date parsing or formatting.
                    val _tmpLastVisitDate: String? = entity.lastVisitDate
                    if (_tmpLastVisitDate == null) {
                        statement.bindNull(8)
                    } else {
                        statement.bindText(8, _tmpLastVisitDate)
                    }
                    // Altitude is a nullable Int: null is stored as NULL, and any other value is
                    // widened to Long for bindLong. For example, 420 is stored as the integer 420.
                    val _tmpAltitude: Int? = entity.altitude
                    if (_tmpAltitude == null) {
                        statement.bindNull(9)
                    } else {
                        statement.bindLong(9, _tmpAltitude.toLong())
                    }
                    // mapColorHex is a plain non-null string. This code does not check its format.
                    statement.bindText(10, entity.mapColorHex)
                    // SQLite has no boolean type, so isActive is stored as 1 for true and 0 for
                    // false. Reads treat any non-zero value as true.
                    val _tmp: Int = if (entity.isActive) 1 else 0
                    statement.bindLong(11, _tmp.toLong())
                    // selected is stored as 1 or 0. observeSelected filters on selected = 1, so
                    // this encoding must stay 1 and not some other non-zero value, or selected
                    // rows would drop out of that query.
                    val _tmp_1: Int = if (entity.selected) 1 else 0
                    statement.bindLong(12, _tmp_1.toLong())
                    // dirtyNotes uses the same 1/0 encoding. updateNotesLocal and clearDirtyNotes
                    // also write it directly as 1 or 0.
                    val _tmp_2: Int = if (entity.dirtyNotes) 1 else 0
                    statement.bindLong(13, _tmp_2.toLong())
                    // syncStatus is stored as whatever text the entity carries. This code gives
                    // the values no meaning.
                    statement.bindText(14, entity.syncStatus)
                    // isLocalNew is stored as 1 or 0. localNewForProject selects rows where it is
                    // exactly 1.
                    val _tmp_3: Int = if (entity.isLocalNew) 1 else 0
                    statement.bindLong(15, _tmp_3.toLong())
                    // clientId at the last placeholder completes all sixteen. getByClientId looks
                    // rows up by this text.
                    statement.bindText(16, entity.clientId)
                }
            }
    }

    /**
     * Writes every entity in the list through the shared adapter on one connection. An empty list
     * writes nothing, but the call still opens and finishes a transaction.
     */
    override suspend fun upsertAll(items: List<StationEntity>) {
        // Passing false then true asks for a writable connection inside a transaction. So the
        // whole list is committed together, or nothing is if one row fails. Watchers of stations
        // are notified once the transaction commits.
        return performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            __insertAdapterOfStationEntity.insert(_connection, items)
        }
    }

    /**
     * Emits every station of one project, sorted by code. A new list is emitted each time the
     * stations table changes, even when the change touches another project's rows.
     */
    override fun observeByProject(projectId: Int): Flow<List<StationEntity>> {
        // ORDER BY code sorts the text with the column's collation. Under SQLite's default binary
        // collation, "S10" comes before "S2".
        val _sql: String =
            "SELECT * FROM stations WHERE projectId = ? ORDER BY code"
        // The false argument means the query runs outside a transaction. The array names the
        // tables whose invalidation makes the flow run the block again; stations is the only one.
        return createFlow(
            __db,
            false,
            arrayOf<String>(
                "stations",
            ),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // Placeholder positions start at 1. This query has a single argument, so the index
            // never moves past 1.
            var _argIndex: Int = 1
            // The try block holds everything after prepare, so the finally block closes the
            // statement even if binding, a column lookup or the row mapping throws.
            try {
                _stmt.bindLong(_argIndex, projectId.toLong())
                // Positions are found by name, not assumed from SELECT *, so the mapping still
                // works if the table's column order differs. A missing column makes
                // getColumnIndexOrThrow throw instead of reading the wrong field.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
                val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfLastVisitDate: Int =
                    getColumnIndexOrThrow(_stmt, "lastVisitDate")
                val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
                val _columnIndexOfMapColorHex: Int = getColumnIndexOrThrow(_stmt, "mapColorHex")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfSelected: Int = getColumnIndexOrThrow(_stmt, "selected")
                val _columnIndexOfDirtyNotes: Int = getColumnIndexOrThrow(_stmt, "dirtyNotes")
                val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
                val _columnIndexOfIsLocalNew: Int = getColumnIndexOrThrow(_stmt, "isLocalNew")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                // If no station matches, the loop never runs and the flow emits an empty list, not
                // null.
                val _result: MutableList<StationEntity> = mutableListOf()
                // Each call to step moves to the next row and returns false after the last one, so
                // the loop reads every matching row once.
                while (_stmt.step()) {
                    val _item: StationEntity
                    val _tmpId: Int
                    // The stored integer is read as Long and narrowed to the entity's Int field.
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpProjectId: Int
                    _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId).toInt()
                    val _tmpCode: String
                    _tmpCode = _stmt.getText(_columnIndexOfCode)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpNotes: String
                    // notes is read without a null check because the entity field is non-null. The
                    // insert adapter and updateNotesLocal always bind it as text.
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    // Checking isNull first keeps a NULL latitude as Kotlin null instead of
                    // reading it as a number.
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpLastVisitDate: String?
                    if (_stmt.isNull(_columnIndexOfLastVisitDate)) {
                        _tmpLastVisitDate = null
                    } else {
                        _tmpLastVisitDate = _stmt.getText(_columnIndexOfLastVisitDate)
                    }
                    val _tmpAltitude: Int?
                    if (_stmt.isNull(_columnIndexOfAltitude)) {
                        _tmpAltitude = null
                    } else {
                        // A non-null altitude is narrowed from Long to Int, so a stored 420 comes
                        // back as 420.
                        _tmpAltitude = _stmt.getLong(_columnIndexOfAltitude).toInt()
                    }
                    val _tmpMapColorHex: String
                    _tmpMapColorHex = _stmt.getText(_columnIndexOfMapColorHex)
                    val _tmpIsActive: Boolean
                    val _tmp: Int
                    // The value is read as an integer; the next line maps 0 to false and any other
                    // value to true.
                    _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    // For example, a stored 1 gives true and a stored 0 gives false.
                    _tmpIsActive = _tmp != 0
                    val _tmpSelected: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSelected).toInt()
                    _tmpSelected = _tmp_1 != 0
                    val _tmpDirtyNotes: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfDirtyNotes).toInt()
                    _tmpDirtyNotes = _tmp_2 != 0
                    val _tmpSyncStatus: String
                    _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
                    val _tmpIsLocalNew: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfIsLocalNew).toInt()
                    _tmpIsLocalNew = _tmp_3 != 0
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    // Named arguments tie each read value to its constructor parameter. Field
                    // order in StationEntity therefore does not affect this mapping.
                    _item =
                        StationEntity(
                            id = _tmpId,
                            projectId = _tmpProjectId,
                            code = _tmpCode,
                            name = _tmpName,
                            notes = _tmpNotes,
                            latitude = _tmpLatitude,
                            longitude = _tmpLongitude,
                            lastVisitDate = _tmpLastVisitDate,
                            altitude = _tmpAltitude,
                            mapColorHex = _tmpMapColorHex,
                            isActive = _tmpIsActive,
                            selected = _tmpSelected,
                            dirtyNotes = _tmpDirtyNotes,
                            syncStatus = _tmpSyncStatus,
                            isLocalNew = _tmpIsLocalNew,
                            clientId = _tmpClientId,
                        )
                    _result.add(_item)
                }
                // The finished list is the block's result. createFlow emits it, and it runs the
                // block again on the next invalidation of stations.
                _result
            } finally {
                // Closing releases the prepared statement on every path, including when an
                // exception is thrown. The next run of the flow prepares a new one.
                _stmt.close()
            }
        }
    }

    /**
     * Emits only the selected stations of one project, sorted by code. The flow also runs again
     * after changes to rows that are not selected, because it watches the whole table.
     */
    override fun observeSelected(projectId: Int): Flow<List<StationEntity>> {
        // The filter matches only rows whose stored selected value is exactly 1. This lines up
        // with the 1/0 values written by the insert adapter and setSelected.
        val _sql: String =
            "SELECT * FROM stations WHERE selected = 1 AND projectId = ? ORDER BY code"
        return createFlow(
            __db,
            false,
            arrayOf<String>(
                "stations",
            ),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // A single placeholder for projectId, so the index stays at 1.
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, projectId.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
                val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfLastVisitDate: Int =
                    getColumnIndexOrThrow(_stmt, "lastVisitDate")
                val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
                val _columnIndexOfMapColorHex: Int = getColumnIndexOrThrow(_stmt, "mapColorHex")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfSelected: Int = getColumnIndexOrThrow(_stmt, "selected")
                val _columnIndexOfDirtyNotes: Int = getColumnIndexOrThrow(_stmt, "dirtyNotes")
                val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
                val _columnIndexOfIsLocalNew: Int = getColumnIndexOrThrow(_stmt, "isLocalNew")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                // A project with no selected stations yields an empty list.
                val _result: MutableList<StationEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: StationEntity
                    val _tmpId: Int
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpProjectId: Int
                    _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId).toInt()
                    val _tmpCode: String
                    _tmpCode = _stmt.getText(_columnIndexOfCode)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpLastVisitDate: String?
                    if (_stmt.isNull(_columnIndexOfLastVisitDate)) {
                        _tmpLastVisitDate = null
                    } else {
                        _tmpLastVisitDate = _stmt.getText(_columnIndexOfLastVisitDate)
                    }
                    val _tmpAltitude: Int?
                    if (_stmt.isNull(_columnIndexOfAltitude)) {
                        _tmpAltitude = null
                    } else {
                        _tmpAltitude = _stmt.getLong(_columnIndexOfAltitude).toInt()
                    }
                    val _tmpMapColorHex: String
                    _tmpMapColorHex = _stmt.getText(_columnIndexOfMapColorHex)
                    val _tmpIsActive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp != 0
                    val _tmpSelected: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSelected).toInt()
                    // Every row read here passes the selected = 1 filter, so this is always true
                    // for rows this query returns.
                    _tmpSelected = _tmp_1 != 0
                    val _tmpDirtyNotes: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfDirtyNotes).toInt()
                    _tmpDirtyNotes = _tmp_2 != 0
                    val _tmpSyncStatus: String
                    _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
                    val _tmpIsLocalNew: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfIsLocalNew).toInt()
                    _tmpIsLocalNew = _tmp_3 != 0
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    _item =
                        StationEntity(
                            id = _tmpId,
                            projectId = _tmpProjectId,
                            code = _tmpCode,
                            name = _tmpName,
                            notes = _tmpNotes,
                            latitude = _tmpLatitude,
                            longitude = _tmpLongitude,
                            lastVisitDate = _tmpLastVisitDate,
                            altitude = _tmpAltitude,
                            mapColorHex = _tmpMapColorHex,
                            isActive = _tmpIsActive,
                            selected = _tmpSelected,
                            dirtyNotes = _tmpDirtyNotes,
                            syncStatus = _tmpSyncStatus,
                            isLocalNew = _tmpIsLocalNew,
                            clientId = _tmpClientId,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reads one station by id once and returns null when no row has that id.
     */
    override suspend fun get(id: Int): StationEntity? {
        // LIMIT 1 stops reading after the first match, so at most one row is ever mapped.
        val _sql: String = "SELECT * FROM stations WHERE id = ? LIMIT 1"
        // true, false asks for a read-only connection with no transaction. The read takes no write
        // lock and sends no change notifications.
        return performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, id.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
                val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfLastVisitDate: Int =
                    getColumnIndexOrThrow(_stmt, "lastVisitDate")
                val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
                val _columnIndexOfMapColorHex: Int = getColumnIndexOrThrow(_stmt, "mapColorHex")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfSelected: Int = getColumnIndexOrThrow(_stmt, "selected")
                val _columnIndexOfDirtyNotes: Int = getColumnIndexOrThrow(_stmt, "dirtyNotes")
                val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
                val _columnIndexOfIsLocalNew: Int = getColumnIndexOrThrow(_stmt, "isLocalNew")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                val _result: StationEntity?
                if (_stmt.step()) {
                    val _tmpId: Int
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpProjectId: Int
                    _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId).toInt()
                    val _tmpCode: String
                    _tmpCode = _stmt.getText(_columnIndexOfCode)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpLastVisitDate: String?
                    if (_stmt.isNull(_columnIndexOfLastVisitDate)) {
                        _tmpLastVisitDate = null
                    } else {
                        _tmpLastVisitDate = _stmt.getText(_columnIndexOfLastVisitDate)
                    }
                    val _tmpAltitude: Int?
                    if (_stmt.isNull(_columnIndexOfAltitude)) {
                        _tmpAltitude = null
                    } else {
                        _tmpAltitude = _stmt.getLong(_columnIndexOfAltitude).toInt()
                    }
                    val _tmpMapColorHex: String
                    _tmpMapColorHex = _stmt.getText(_columnIndexOfMapColorHex)
                    val _tmpIsActive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp != 0
                    val _tmpSelected: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSelected).toInt()
                    _tmpSelected = _tmp_1 != 0
                    val _tmpDirtyNotes: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfDirtyNotes).toInt()
                    _tmpDirtyNotes = _tmp_2 != 0
                    val _tmpSyncStatus: String
                    _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
                    val _tmpIsLocalNew: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfIsLocalNew).toInt()
                    _tmpIsLocalNew = _tmp_3 != 0
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    _result =
                        StationEntity(
                            id = _tmpId,
                            projectId = _tmpProjectId,
                            code = _tmpCode,
                            name = _tmpName,
                            notes = _tmpNotes,
                            latitude = _tmpLatitude,
                            longitude = _tmpLongitude,
                            lastVisitDate = _tmpLastVisitDate,
                            altitude = _tmpAltitude,
                            mapColorHex = _tmpMapColorHex,
                            isActive = _tmpIsActive,
                            selected = _tmpSelected,
                            dirtyNotes = _tmpDirtyNotes,
                            syncStatus = _tmpSyncStatus,
                            isLocalNew = _tmpIsLocalNew,
                            clientId = _tmpClientId,
                        )
                } else {
                    // No row matched, so the caller gets null instead of an exception.
                    _result = null
                }
                // The mapped entity, or null, becomes the value of performSuspending.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits the station with this id, or null while none exists. Because it watches the whole
     * table, it emits again after any change to stations, including when this row is deleted,
     * which then gives null.
     */
    override fun observe(id: Int): Flow<StationEntity?> {
        // LIMIT 1 limits each emission to at most one mapped row.
        val _sql: String = "SELECT * FROM stations WHERE id = ? LIMIT 1"
        return createFlow(
            __db,
            false,
            arrayOf<String>(
                "stations",
            ),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // id is the only argument, so it is bound at placeholder 1.
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, id.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
                val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfLastVisitDate: Int =
                    getColumnIndexOrThrow(_stmt, "lastVisitDate")
                val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
                val _columnIndexOfMapColorHex: Int = getColumnIndexOrThrow(_stmt, "mapColorHex")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfSelected: Int = getColumnIndexOrThrow(_stmt, "selected")
                val _columnIndexOfDirtyNotes: Int = getColumnIndexOrThrow(_stmt, "dirtyNotes")
                val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
                val _columnIndexOfIsLocalNew: Int = getColumnIndexOrThrow(_stmt, "isLocalNew")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                // Holds either the single mapped row or null. This is why the flow's element type
                // is nullable.
                val _result: StationEntity?
                if (_stmt.step()) {
                    val _tmpId: Int
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpProjectId: Int
                    _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId).toInt()
                    val _tmpCode: String
                    _tmpCode = _stmt.getText(_columnIndexOfCode)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpLastVisitDate: String?
                    if (_stmt.isNull(_columnIndexOfLastVisitDate)) {
                        _tmpLastVisitDate = null
                    } else {
                        _tmpLastVisitDate = _stmt.getText(_columnIndexOfLastVisitDate)
                    }
                    val _tmpAltitude: Int?
                    if (_stmt.isNull(_columnIndexOfAltitude)) {
                        _tmpAltitude = null
                    } else {
                        _tmpAltitude = _stmt.getLong(_columnIndexOfAltitude).toInt()
                    }
                    val _tmpMapColorHex: String
                    _tmpMapColorHex = _stmt.getText(_columnIndexOfMapColorHex)
                    val _tmpIsActive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp != 0
                    val _tmpSelected: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSelected).toInt()
                    _tmpSelected = _tmp_1 != 0
                    val _tmpDirtyNotes: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfDirtyNotes).toInt()
                    _tmpDirtyNotes = _tmp_2 != 0
                    val _tmpSyncStatus: String
                    _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
                    val _tmpIsLocalNew: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfIsLocalNew).toInt()
                    _tmpIsLocalNew = _tmp_3 != 0
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    _result =
                        StationEntity(
                            id = _tmpId,
                            projectId = _tmpProjectId,
                            code = _tmpCode,
                            name = _tmpName,
                            notes = _tmpNotes,
                            latitude = _tmpLatitude,
                            longitude = _tmpLongitude,
                            lastVisitDate = _tmpLastVisitDate,
                            altitude = _tmpAltitude,
                            mapColorHex = _tmpMapColorHex,
                            isActive = _tmpIsActive,
                            selected = _tmpSelected,
                            dirtyNotes = _tmpDirtyNotes,
                            syncStatus = _tmpSyncStatus,
                            isLocalNew = _tmpIsLocalNew,
                            clientId = _tmpClientId,
                        )
                } else {
                    // An id with no row produces a null emission rather than ending the flow.
                    _result = null
                }
                _result
            } finally {
                // The statement is closed after each emission. Later runs of the flow prepare it
                // again.
                _stmt.close()
            }
        }
    }

    /**
     * Returns every station of a project whose isLocalNew value is 1. The read happens once, with
     * no flow.
     */
    override suspend fun localNewForProject(projectId: Int): List<StationEntity> {
        // There is no ORDER BY, so SQLite decides the order of the rows. Callers that need a fixed
        // order must sort the list themselves.
        val _sql: String =
            "SELECT * FROM stations WHERE projectId = ? AND isLocalNew = 1"
        // A read-only connection outside a transaction, as in get.
        return performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // Only projectId is bound; the isLocalNew = 1 condition is written into the SQL.
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, projectId.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
                val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfLastVisitDate: Int =
                    getColumnIndexOrThrow(_stmt, "lastVisitDate")
                val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
                val _columnIndexOfMapColorHex: Int = getColumnIndexOrThrow(_stmt, "mapColorHex")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfSelected: Int = getColumnIndexOrThrow(_stmt, "selected")
                val _columnIndexOfDirtyNotes: Int = getColumnIndexOrThrow(_stmt, "dirtyNotes")
                val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
                val _columnIndexOfIsLocalNew: Int = getColumnIndexOrThrow(_stmt, "isLocalNew")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                // A project with no matching rows gives an empty list, not null.
                val _result: MutableList<StationEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: StationEntity
                    val _tmpId: Int
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpProjectId: Int
                    _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId).toInt()
                    val _tmpCode: String
                    _tmpCode = _stmt.getText(_columnIndexOfCode)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpLastVisitDate: String?
                    if (_stmt.isNull(_columnIndexOfLastVisitDate)) {
                        _tmpLastVisitDate = null
                    } else {
                        _tmpLastVisitDate = _stmt.getText(_columnIndexOfLastVisitDate)
                    }
                    val _tmpAltitude: Int?
                    if (_stmt.isNull(_columnIndexOfAltitude)) {
                        _tmpAltitude = null
                    } else {
                        _tmpAltitude = _stmt.getLong(_columnIndexOfAltitude).toInt()
                    }
                    val _tmpMapColorHex: String
                    _tmpMapColorHex = _stmt.getText(_columnIndexOfMapColorHex)
                    val _tmpIsActive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp != 0
                    val _tmpSelected: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSelected).toInt()
                    _tmpSelected = _tmp_1 != 0
                    val _tmpDirtyNotes: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfDirtyNotes).toInt()
                    _tmpDirtyNotes = _tmp_2 != 0
                    val _tmpSyncStatus: String
                    _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
                    val _tmpIsLocalNew: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfIsLocalNew).toInt()
                    // Always true here, because the WHERE clause keeps only rows where isLocalNew
                    // is 1.
                    _tmpIsLocalNew = _tmp_3 != 0
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    _item =
                        StationEntity(
                            id = _tmpId,
                            projectId = _tmpProjectId,
                            code = _tmpCode,
                            name = _tmpName,
                            notes = _tmpNotes,
                            latitude = _tmpLatitude,
                            longitude = _tmpLongitude,
                            lastVisitDate = _tmpLastVisitDate,
                            altitude = _tmpAltitude,
                            mapColorHex = _tmpMapColorHex,
                            isActive = _tmpIsActive,
                            selected = _tmpSelected,
                            dirtyNotes = _tmpDirtyNotes,
                            syncStatus = _tmpSyncStatus,
                            isLocalNew = _tmpIsLocalNew,
                            clientId = _tmpClientId,
                        )
                    _result.add(_item)
                }
                // The full list is returned once the last row has been read.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the smallest station id in the table, or 0 when the table is empty.
     */
    override suspend fun minId(): Int {
        // MIN returns NULL on an empty table, and COALESCE turns that NULL into 0. For ids 7, -2
        // and 15 the result is -2; with no rows it is 0.
        val _sql: String = "SELECT COALESCE(MIN(id), 0) FROM stations"
        return performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // There are no arguments to bind, so reading starts right away; the finally block
            // still closes the statement.
            try {
                val _result: Int
                // An aggregate query always returns one row, so step is true. Column 0 is the
                // single COALESCE value.
                if (_stmt.step()) {
                    _result = _stmt.getLong(0).toInt()
                } else {
                    // Falls back to 0 if no row comes back, which matches what COALESCE gives for
                    // an empty table.
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Finds one station by its clientId text, or returns null if none exists.
     */
    override suspend fun getByClientId(clientId: String): StationEntity? {
        // If more than one row shared a clientId, LIMIT 1 would return whichever one SQLite reads
        // first.
        val _sql: String = "SELECT * FROM stations WHERE clientId = ? LIMIT 1"
        return performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // clientId is bound as text. The comparison is exact under the column's collation,
                // so case and spacing must match.
                _stmt.bindText(_argIndex, clientId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
                val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfLastVisitDate: Int =
                    getColumnIndexOrThrow(_stmt, "lastVisitDate")
                val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
                val _columnIndexOfMapColorHex: Int = getColumnIndexOrThrow(_stmt, "mapColorHex")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfSelected: Int = getColumnIndexOrThrow(_stmt, "selected")
                val _columnIndexOfDirtyNotes: Int = getColumnIndexOrThrow(_stmt, "dirtyNotes")
                val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
                val _columnIndexOfIsLocalNew: Int = getColumnIndexOrThrow(_stmt, "isLocalNew")
                val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
                val _result: StationEntity?
                if (_stmt.step()) {
                    val _tmpId: Int
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpProjectId: Int
                    _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId).toInt()
                    val _tmpCode: String
                    _tmpCode = _stmt.getText(_columnIndexOfCode)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpLastVisitDate: String?
                    if (_stmt.isNull(_columnIndexOfLastVisitDate)) {
                        _tmpLastVisitDate = null
                    } else {
                        _tmpLastVisitDate = _stmt.getText(_columnIndexOfLastVisitDate)
                    }
                    val _tmpAltitude: Int?
                    if (_stmt.isNull(_columnIndexOfAltitude)) {
                        _tmpAltitude = null
                    } else {
                        _tmpAltitude = _stmt.getLong(_columnIndexOfAltitude).toInt()
                    }
                    val _tmpMapColorHex: String
                    _tmpMapColorHex = _stmt.getText(_columnIndexOfMapColorHex)
                    val _tmpIsActive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp != 0
                    val _tmpSelected: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfSelected).toInt()
                    _tmpSelected = _tmp_1 != 0
                    val _tmpDirtyNotes: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfDirtyNotes).toInt()
                    _tmpDirtyNotes = _tmp_2 != 0
                    val _tmpSyncStatus: String
                    _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
                    val _tmpIsLocalNew: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfIsLocalNew).toInt()
                    _tmpIsLocalNew = _tmp_3 != 0
                    val _tmpClientId: String
                    _tmpClientId = _stmt.getText(_columnIndexOfClientId)
                    _result =
                        StationEntity(
                            id = _tmpId,
                            projectId = _tmpProjectId,
                            code = _tmpCode,
                            name = _tmpName,
                            notes = _tmpNotes,
                            latitude = _tmpLatitude,
                            longitude = _tmpLongitude,
                            lastVisitDate = _tmpLastVisitDate,
                            altitude = _tmpAltitude,
                            mapColorHex = _tmpMapColorHex,
                            isActive = _tmpIsActive,
                            selected = _tmpSelected,
                            dirtyNotes = _tmpDirtyNotes,
                            syncStatus = _tmpSyncStatus,
                            isLocalNew = _tmpIsLocalNew,
                            clientId = _tmpClientId,
                        )
                } else {
                    // An unknown clientId gives null.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets the selected flag of one station, and leaves every other column as it was.
     */
    override suspend fun setSelected(
        id: Int,
        selected: Boolean,
    ) {
        val _sql: String = "UPDATE stations SET selected = ? WHERE id = ?"
        // Runs on a writable connection in a transaction. When it commits, flows watching stations
        // run again, so observeSelected reflects the change.
        return performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            // The boolean is turned into the 1/0 form that observeSelected's selected = 1 filter
            // expects.
            val _tmp: Int = if (selected) 1 else 0
            try {
                // Placeholder 1 is the SET value and placeholder 2 is the WHERE id, following the
                // order of the ? marks in the SQL.
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 2
                _stmt.bindLong(_argIndex, id.toLong())
                // One step runs the UPDATE. An id with no row changes nothing and raises no error.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Writes new notes text and a sync status for one station, and marks its notes as changed.
     */
    override suspend fun updateNotesLocal(
        id: Int,
        notes: String,
        syncStatus: String,
    ) {
        // dirtyNotes is set to 1 in the same statement as notes, so the text and the flag never
        // get out of step. clearDirtyNotes is what sets the flag back to 0.
        val _sql: String =
            "UPDATE stations SET notes = ?, dirtyNotes = 1, syncStatus = ? WHERE id = ?"
        return performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // The three placeholders are filled in SQL order: notes, syncStatus, then id.
                _stmt.bindText(_argIndex, notes)
                _argIndex = 2
                _stmt.bindText(_argIndex, syncStatus)
                _argIndex = 3
                _stmt.bindLong(_argIndex, id.toLong())
                // The statement runs once. If no row has the id, nothing is changed.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets the dirtyNotes flag of one station back to 0 and records a new sync status. The notes
     * text stays as it is.
     */
    override suspend fun clearDirtyNotes(
        id: Int,
        syncStatus: String,
    ) {
        // Setting both columns in one statement means a watcher never sees the flag cleared while
        // the status is still the old one.
        val _sql: String =
            "UPDATE stations SET dirtyNotes = 0, syncStatus = ? WHERE id = ?"
        return performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // syncStatus goes to placeholder 1 and id to placeholder 2, as the SQL orders
                // them.
                _stmt.bindText(_argIndex, syncStatus)
                _argIndex = 2
                _stmt.bindLong(_argIndex, id.toLong())
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Changes only syncStatus. notes and dirtyNotes keep the values that updateNotesLocal or
     * clearDirtyNotes last wrote.
     */
    override suspend fun setSyncStatus(
        id: Int,
        syncStatus: String,
    ) {
        val _sql: String = "UPDATE stations SET syncStatus = ? WHERE id = ?"
        return performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // The status text is bound first because its ? comes before the id's ? in the SQL.
                _stmt.bindText(_argIndex, syncStatus)
                _argIndex = 2
                _stmt.bindLong(_argIndex, id.toLong())
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the station with this id. An id with no row removes nothing and raises no error.
     */
    override suspend fun deleteById(id: Int) {
        val _sql: String = "DELETE FROM stations WHERE id = ?"
        // A writable transaction, so the delete commits as a unit and then notifies flows watching
        // stations. observe for this id then emits null.
        return performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // id is the only placeholder, so it is bound at position 1 before the single step
                // that runs the delete.
                _stmt.bindLong(_argIndex, id.toLong())
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reports the type converters this DAO needs from the database.
     */
    companion object {
        /**
         * The list is empty because every column maps straight to a SQLite integer, real or text
         * value, with booleans handled inline as 1/0.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
