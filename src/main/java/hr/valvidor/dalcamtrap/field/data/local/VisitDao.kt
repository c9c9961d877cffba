/*
 * Declares the Room queries over the visits table, where a positive id marks a server visit and a
 * negative id a local pending one. Reads come as a Flow that emits again after each table change,
 * and deletes can target a station's server rows or all local rows.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VisitDao {
    /**
     * REPLACE overwrites any row with the same id, so re-inserting an already stored visit
     * refreshes it rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<VisitEntity>)

    @Query("SELECT * FROM visits WHERE stationId = :stationId ORDER BY dateLabel DESC, id DESC")
    fun observeForStation(stationId: Int): Flow<List<VisitEntity>>

    /**
     * MIN over an empty table is NULL, which COALESCE turns into 0; with ids -3, -1 and 8 the
     * result is -3.
     */
    @Query("SELECT COALESCE(MIN(id), 0) FROM visits")
    suspend fun minId(): Int

    @Query("DELETE FROM visits WHERE stationId = :stationId")
    suspend fun deleteForStation(stationId: Int)

    // Briši samo posjete s pozitivnim (serverskim) id-em.
    @Query("DELETE FROM visits WHERE stationId = :stationId AND id > 0")
    suspend fun deleteServerForStation(stationId: Int)

    /**
     * Moves every visit of the old station id to the new one, whatever sign each visit id has.
     */
    @Query("UPDATE visits SET stationId = :newStationId WHERE stationId = :oldStationId")
    suspend fun reassignStation(oldStationId: Int, newStationId: Int)

    // Briši lokalne posjete s negativnim id-em.
    @Query("DELETE FROM visits WHERE id < 0")
    suspend fun deleteLocalPending()
}
