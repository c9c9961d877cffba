/*
 * Stores pending outbox work and reads it back oldest first, either all together or filtered or
 * counted by kind. The literal 'pending' in every query must match the OutboxEntity default. Once
 * updateStatus sets any other status, a row stays only reachable by id.
 */
package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    @Insert suspend fun insert(item: OutboxEntity): Long

    @Query("SELECT * FROM outbox WHERE status = 'pending' ORDER BY createdAt")
    suspend fun pending(): List<OutboxEntity>

    /**
     * The Flow re-emits whenever the outbox table changes.
     */
    @Query("SELECT COUNT(*) FROM outbox WHERE status = 'pending'")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM outbox WHERE status = 'pending' AND kind = :kind ORDER BY createdAt")
    suspend fun pendingByKind(kind: String): List<OutboxEntity>

    /**
     * Broj zapisa sa statusom `pending`, grupiran po vrsti.
     */
    @Query(
        "SELECT kind, COUNT(*) AS cnt FROM outbox WHERE status = 'pending' " +
            "GROUP BY kind ORDER BY kind",
    )
    /**
     * Kinds with no pending rows are absent from the result, not reported with a count of 0.
     */
    suspend fun pendingCountsByKind(): List<OutboxKindCount>

    /**
     * An id that does not exist updates nothing.
     */
    @Query("UPDATE outbox SET status = :status, lastError = :error WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String, error: String = "")

    @Query("DELETE FROM outbox WHERE id = :id") suspend fun delete(id: Long)
}
