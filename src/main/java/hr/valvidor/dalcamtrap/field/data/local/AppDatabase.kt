/*
 * Room database exposing one DAO each for stations, visits, tracks, photos and the outbox.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
  entities = [StationEntity::class, PhotoEntity::class, TrackPointEntity::class, VisitEntity::class, OutboxEntity::class],
  version = 8,
  exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
  abstract fun stations(): StationDao
  abstract fun visits(): VisitDao
  abstract fun tracks(): TrackDao
  abstract fun photos(): PhotoDao
  abstract fun outbox(): OutboxDao
}
