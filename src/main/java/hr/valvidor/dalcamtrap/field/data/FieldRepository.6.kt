/*
 * Records ranger edits on the device first and queues them as JSON outbox items for later sync.
 * Station notes are written to the local row, then either merged into a pending new-station
 * payload or queued as a notes-only push. A visit gets a fresh client id, an outbox item, a dirty
 * station flag and an optimistic local row. Both methods share the outbox and the station sync
 * status through the database.
 */
package hr.valvidor.dalcamtrap.field.data

import com.squareup.moshi.Moshi
import hr.valvidor.dalcamtrap.field.data.api.PushStationDto
import hr.valvidor.dalcamtrap.field.data.api.PushVisitDto
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.OutboxEntity
import hr.valvidor.dalcamtrap.field.data.local.VisitEntity
import java.time.LocalDate
import java.util.UUID

class FieldRepository(
    private val db: AppDatabase,
    private val moshi: Moshi,
) {
    /**
     * Save notes (a ranger observation).  Applied to the local station row
     * immediately; synced as a [PushStationDto].
     */
    suspend fun saveStationNotes(stationId: Int, notes: String) {
        // The local write comes first, so the row keeps the notes even when the lookup below finds
        // nothing and nothing gets queued.
        db.stations().updateNotesLocal(stationId, notes, "dirty")

        val station = db.stations().get(stationId) ?: return
        val adapter  = moshi.adapter(PushStationDto::class.java)

        // A station not yet on the server has its whole creation payload still queued, so the
        // notes ride along in that payload instead of a separate push.
        if (station.isLocalNew || stationId <= 0) {
            // ── Unsynced new station: patch the pending outbox entry ──────────
            val pending = db.outbox().pendingByKind("new_station")
            for (item in pending) {
                val qDto = adapter.fromJson(item.payloadJson)
                // Pending entries are matched by clientId; entries that fail to parse are skipped.
                if (qDto == null || qDto.clientId != station.clientId) continue

                val updated = qDto.copy(notes = notes)
                db.outbox().delete(item.id)
                db.outbox().insert(
                    OutboxEntity(kind = "new_station", payloadJson = adapter.toJson(updated)),
                )
                // Only the first match is patched; with no match, no outbox item is written.
                return
            }
        } else {
            // ── Existing server station: targeted notes-only push ─────────────
            // Carries only id + notes.
            db.outbox().insert(
                OutboxEntity(
                    kind = "station_notes",
                    payloadJson = adapter.toJson(PushStationDto(id = stationId, notes = notes)),
                ),
            )
        }
    }

    // ── Visit logging ─────────────────────────────────────────────────────────

    /**
     * Queue a field visit as an outbox item and mark the station dirty.
     */
    suspend fun queueVisit(
        stationId: Int,
        notes: String,
        visitDate: LocalDate = LocalDate.now(),
        visitTime: String? = null,
    ) {
        // Each call makes a new UUID, so two calls always queue two separate visits.
        val clientId = UUID.randomUUID().toString()
        val payload  = moshi.adapter(PushVisitDto::class.java).toJson(
            PushVisitDto(
                clientId  = clientId,
                stationId = stationId,
                visitDate = visitDate.toString(),
                visitTime = visitTime,
                notes     = notes,
            ),
        )
        db.outbox().insert(OutboxEntity(kind = "visit", payloadJson = payload))
        db.stations().setSyncStatus(stationId, "dirty")

        // Optimistic local row; a negative id keeps it clear of server ids.
        val localId = minOf(-1, db.visits().minId() - 1)
        db.visits().upsertAll(
            listOf(
                VisitEntity(
                    id          = localId,
                    stationId   = stationId,
                    notes       = notes,
                    visitedAt   = "$visitDate" + (if (visitTime.isNullOrBlank()) "" else "T$visitTime:00"),
                    syncStatus  = "pending",
                ),
            ),
        )
    }

}
