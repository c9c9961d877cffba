/*
 * Room access to cached photos: writes replace rows by id, and per-station reads are a Flow that
 * emits again whenever the photos table changes.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<PhotoEntity>)

    /**
     * newest first by takenAt; rows with the same takenAt put the higher id first.
     */
    @Query("SELECT * FROM photos WHERE stationId = :stationId ORDER BY takenAt DESC, id DESC")
    fun observeForStation(stationId: Int): Flow<List<PhotoEntity>>

    /**
     * COALESCE gives 0 on an empty table, so the result is never null.
     */
    @Query("SELECT COALESCE(MIN(id), 0) FROM photos")
    suspend fun minId(): Int

    @Query("DELETE FROM photos WHERE stationId = :stationId")
    suspend fun deleteForStation(stationId: Int)

    @Query("DELETE FROM photos WHERE id = :id")
    suspend fun deleteById(id: Int)

    // moves all photos of one station over to another station
    @Query("UPDATE photos SET stationId = :newStationId WHERE stationId = :oldStationId")
    suspend fun reassignStation(oldStationId: Int, newStationId: Int)
}
