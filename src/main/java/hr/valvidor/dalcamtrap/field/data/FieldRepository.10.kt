/*
 * Rewrites queued outbox payloads so visits and photos recorded against one station id point at
 * another. Each helper lists pending rows of its kind, decodes them with the given Moshi adapter,
 * and swaps each matching row for a freshly inserted copy carrying the new id.
 */
package hr.valvidor.dalcamtrap.field.data

import com.squareup.moshi.JsonAdapter
import hr.valvidor.dalcamtrap.field.data.api.PendingPhotoDto
import hr.valvidor.dalcamtrap.field.data.api.PushVisitDto
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.OutboxEntity

class FieldRepository(
    private val db: AppDatabase,
) {
    /**
     * Walks the pending "visit" outbox rows that point at [oldId] and replaces each
     * of them with a new row whose payload points at [newId].
     */
    private suspend fun remapVisitOutboxStationIds(
        adapter: com.squareup.moshi.JsonAdapter<PushVisitDto>,
        oldId: Int,
        newId: Int,
    ) {
        for (row in db.outbox().pendingByKind("visit")) {
            // A payload the adapter decodes to null is skipped and stays queued unchanged.
            val dto = adapter.fromJson(row.payloadJson) ?: continue
            if (dto.trapStationId != oldId) continue
            // The row is deleted and a new one inserted rather than edited in place, so the
            // replacement gets a new row id; e.g. trapStationId 5 with oldId 5 and newId 17 yields
            // a new "visit" row whose payload says 17.
            db.outbox().delete(row.id)
            val updated = adapter.toJson(dto.copy(trapStationId = newId))
            db.outbox().insert(
                OutboxEntity(kind = "visit", payloadJson = updated),
            )
        }
    }

    /**
     * Walks the pending "photo" outbox rows that point at [oldId] and replaces each
     * of them with a new row whose payload points at [newId].
     */
    private suspend fun remapPhotoOutboxStationIds(
        adapter: com.squareup.moshi.JsonAdapter<PendingPhotoDto>,
        oldId: Int,
        newId: Int,
    ) {
        for (row in db.outbox().pendingByKind("photo")) {
            val dto = adapter.fromJson(row.payloadJson) ?: continue
            // Same matching rule as the visit pass, keyed on stationId instead.
            if (dto.stationId != oldId) continue
            db.outbox().delete(row.id)
            val updated = adapter.toJson(dto.copy(stationId = newId))
            db.outbox().insert(
                OutboxEntity(kind = "photo", payloadJson = updated),
            )
        }
    }

}
