/*
 * Stores one point of a track route in track_points, keyed by a row id the insert generates. Each
 * row must reference an existing TrackEntity id, and deleting that track cascades to its points.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "track_points",
    foreignKeys = [ForeignKey(
        entity = TrackEntity::class,
        parentColumns = ["id"],
        childColumns = ["trackId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("trackId")],
)
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val stationId: Int,
    val trackId: Int,
    val seq: Int,         // redni broj unutar tracka
    val lat: Double,
    val lon: Double,
)
