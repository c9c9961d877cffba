/*
 * Keeps the local outbox queue consistent with the Room database. reconcileOutbox reads each
 * pending outbox entry by kind and parses its JSON payload with a Moshi adapter. It deletes
 * entries that fail to parse or whose station is not stored locally. Then it rebuilds pending
 * visit rows from the visit entries that remain. The pruning pass must run first so that dropped
 * visits are not mirrored.
 */
package hr.valvidor.dalcamtrap.field.data

import com.squareup.moshi.Moshi
import hr.valvidor.dalcamtrap.field.data.api.PendingPhotoDto
import hr.valvidor.dalcamtrap.field.data.api.PushStationDto
import hr.valvidor.dalcamtrap.field.data.api.PushVisitDto
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.VisitEntity
import java.io.File

class FieldRepository(
    private val db: AppDatabase,
    private val moshi: Moshi,
) {

    /**
     * Reconcile the outbox:
     *  - entries that no longer match a local station are dropped;
     *  - each queued visit is mirrored into Room as a pending local row.
     */
    suspend fun reconcileOutbox() {
        val stationAdapter = moshi.adapter(PushStationDto::class.java)
        val visitAdapter = moshi.adapter(PushVisitDto::class.java)
        val photoAdapter = moshi.adapter(PendingPhotoDto::class.java)

        // 1. Drop entries that no longer match a local station.
        for (item in db.outbox().pendingByKind("new_station")) {
            val dto = stationAdapter.fromJson(item.payloadJson)
            val clientId = dto?.clientId?.trim().orEmpty()
            // A null or blank clientId counts as unmatched, so such entries are deleted too.
            if (clientId.isEmpty() || db.stations().getByClientId(clientId) == null) {
                db.outbox().delete(item.id)
            }
        }
        for (item in db.outbox().pendingByKind("station_notes")) {
            val dto = stationAdapter.fromJson(item.payloadJson)
            val sid = dto?.id
            // Only a positive id that resolves to a stored station keeps a notes entry.
            if (sid == null || sid <= 0 || db.stations().get(sid) == null) {
                db.outbox().delete(item.id)
            }
        }
        for (item in db.outbox().pendingByKind("visit")) {
            val dto = visitAdapter.fromJson(item.payloadJson)
            if (dto == null || db.stations().get(dto.trapStationId) == null) {
                db.outbox().delete(item.id)
            }
        }
        for (item in db.outbox().pendingByKind("photo")) {
            val dto = photoAdapter.fromJson(item.payloadJson)
            if (dto == null || db.stations().get(dto.stationId) == null) {
                // Drop the copied file and its local row along with the entry.
                dto?.filePath?.let { File(it).delete() }
                // Only negative local photo ids are removed. A photo row with a non-negative id
                // stays even though its entry and file are dropped.
                if (dto != null && dto.localPhotoId < 0) db.photos().deleteById(dto.localPhotoId)
                db.outbox().delete(item.id)
            }
        }

        // 2. Rebuild the local pending-visit mirror so every outstanding visit shows.
        //    New local rows get negative IDs below the current minimum.
        db.visits().deleteLocalPending()
        // The minimum is read after the pending rows are cleared. If it is -4, new rows get -5, -6
        // and so on. If it is 10, they start at -1.
        var negativeId = minOf(-1, db.visits().minId() - 1)
        for (item in db.outbox().pendingByKind("visit")) {
            val dto = visitAdapter.fromJson(item.payloadJson) ?: continue
            // A time of "08:30" becomes "T08:30:00" after the date. A null or blank time leaves
            // the date alone.
            val time = dto.visitTime?.takeIf { it.isNotBlank() }?.let { "T$it:00" } ?: ""
            db.visits().upsertAll(
                listOf(
                    VisitEntity(
                        id = negativeId--,
                        trapStationId = dto.trapStationId,
                        trapNotes = dto.notes,
                        visitTimestamp = "${dto.visitDate}$time",
                        uploadStatus = "pending",
                    )
                )
            )
        }
    }

}
