package hr.valvidor.dalcamtrap.field.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Zapis u outboxu koji čeka slanje; novi zapisi dobivaju `status` = `pending`.
 */
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    val payloadJson: String,
    val createdAt: Long = System.currentTimeMillis(),
    val status: String = "pending",
    val lastError: String = "",
)
