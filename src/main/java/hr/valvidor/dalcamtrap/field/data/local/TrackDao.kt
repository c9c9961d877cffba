/*
 * Room queries over the track_points table, always scoped by stationId, that read points in seq
 * order either once or as a live Flow, bulk-write them, remove a station's points, or move them to
 * another station id.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    @Query("SELECT * FROM track_points WHERE stationId = :stationId ORDER BY seq")
    fun observePoints(stationId: Int): Flow<List<TrackPointEntity>>

    @Query("SELECT * FROM track_points WHERE stationId = :stationId ORDER BY seq")
    suspend fun points(stationId: Int): List<TrackPointEntity>

    /**
     * REPLACE makes a point whose key already exists overwrite the stored row instead of failing
     * the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<TrackPointEntity>)

    @Query("DELETE FROM track_points WHERE stationId = :stationId")
    suspend fun deleteForStation(stationId: Int)

    /**
     * Rows already under newStationId are left as they are, so both sets end up merged under the
     * new id.
     */
    @Query("UPDATE track_points SET stationId = :newStationId WHERE stationId = :oldStationId")
    suspend fun reassignStation(oldStationId: Int, newStationId: Int)
}
