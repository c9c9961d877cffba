/*
 * Stores one point of a track route in track_points, keyed by a row id the insert generates. Each
 * row records the server's track id in trackId, which no table or foreign key backs.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "track_points",
)
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val stationId: Int,
    val trackId: Int,
    val seq: Int,         // redni broj unutar tracka
    val lat: Double,
    val lon: Double,
)
