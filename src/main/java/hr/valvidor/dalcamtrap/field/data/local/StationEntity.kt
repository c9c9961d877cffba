/*
 * Room row for one camera-trap station in the stations table, keyed by id; defaulted fields let a
 * station be built from identity, text and coordinates alone.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on projectId plus code forbids two stations in one project from sharing a code,
 * so such an insert violates the index.
 */
@Entity(tableName = "stations", indices = [Index(value = ["projectId", "code"], unique = true)])
data class StationEntity(
    @PrimaryKey val id: Int,
    val projectId: Int,
    val code: String,
    val name: String,
    val notes: String,
    val latitude: Double?,
    val longitude: Double?,
    @ColumnInfo(name = "lastVisitDate") val lastVisitDate: String?,
    val altitude: Int? = null,
    val mapColorHex: String = "",
    val isActive: Boolean = true,
    val selected: Boolean = true,
    val dirtyNotes: Boolean = false,
    /** One of the [SyncStatus] values. */
    val syncStatus: String = SyncStatus.NONE,
    /** Station created locally on the device. */
    val isLocalNew: Boolean = false,
    val clientId: String = "",
)
