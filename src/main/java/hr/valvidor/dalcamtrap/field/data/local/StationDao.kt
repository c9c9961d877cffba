/*
 * Room access to stations: batches are upserted, Flow reads filter by project and hide isDeleted
 * rows, and suspend helpers look up, select and delete single rows and track the notes sync
 * status.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface StationDao {
    @Upsert
    suspend fun upsertAll(items: List<StationEntity>)

    @Query("SELECT * FROM stations WHERE projectId = :projectId AND isDeleted = 0 ORDER BY id")
    fun observeByProject(projectId: Int): Flow<List<StationEntity>>

    @Query("SELECT * FROM stations WHERE projectId = :projectId AND isSelected = 1 AND isDeleted = 0")
    fun observeSelected(projectId: Int): Flow<List<StationEntity>>

    /**
     * unlike the project queries this does not skip isDeleted rows, and it emits null when no row
     * has the id.
     */
    @Query("SELECT * FROM stations WHERE id = :id")
    fun observe(id: Int): Flow<StationEntity?>

    /**
     * 0 on an empty table; for example, ids 3 and -1 give -1.
     */
    @Query("SELECT COALESCE(MIN(id), 0) FROM stations")
    suspend fun minId(): Int

    @Query("UPDATE stations SET isSelected = :selected WHERE id = :id")
    suspend fun setSelected(id: Int, selected: Boolean)

    // stations of the project that only exist locally, recognised by an id below 0
    @Query("SELECT * FROM stations WHERE projectId = :projectId AND id < 0")
    suspend fun localNewForProject(projectId: Int): List<StationEntity>

    /**
     * LIMIT 1 keeps a single row when several share a clientId; null when none match.
     */
    @Query("SELECT * FROM stations WHERE clientId = :clientId LIMIT 1")
    suspend fun getByClientId(clientId: String): StationEntity?

    @Query("SELECT * FROM stations WHERE id = :id")
    suspend fun get(id: Int): StationEntity?

    @Query("DELETE FROM stations WHERE id = :id")
    suspend fun deleteById(id: Int)

    // stores notes locally together with their sync state
    @Query("UPDATE stations SET notes = :notes, notesSyncStatus = :syncStatus WHERE id = :id")
    suspend fun updateNotesLocal(id: Int, notes: String, syncStatus: String = "dirty")

    /**
     * writes only the status and leaves notes as they are.
     */
    @Query("UPDATE stations SET notesSyncStatus = :syncStatus WHERE id = :id")
    suspend fun setSyncStatus(id: Int, syncStatus: String)

    // marks the station's notes as no longer pending
    @Query("UPDATE stations SET notesSyncStatus = :syncStatus WHERE id = :id")
    suspend fun clearDirtyNotes(id: Int, syncStatus: String = "uploaded")
}
