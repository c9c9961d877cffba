package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 
   Lokalni cache posjeta (povijesti) stajališta.
 */
@Entity(tableName = "visits")
data class VisitEntity(
    @PrimaryKey val id: Int,
    val stationId: Int,
    val notes: String,
    val dateLabel: String?,
    val owner: String = "",
)
