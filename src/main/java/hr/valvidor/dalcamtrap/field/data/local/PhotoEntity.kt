package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

// cached photo belonging to a station
@Entity(tableName = "photos")
data class PhotoEntity(
    @PrimaryKey val id: Int,
    val stationId: Int,
    val caption: String,
    val takenAt: String?,
    val url: String,
    val originalUrl: String,
)
