/*
 * Deletes a station that exists only on this device, along with its queued outbox operations,
 * photo files and local rows. Outbox payloads are JSON, so each pending operation is decoded with
 * Moshi and matched to the station before it is removed.
 */
package hr.valvidor.dalcamtrap.field.data

import com.squareup.moshi.Moshi
import hr.valvidor.dalcamtrap.field.data.api.PendingPhotoDto
import hr.valvidor.dalcamtrap.field.data.api.PushStationDto
import hr.valvidor.dalcamtrap.field.data.api.PushVisitDto
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import java.io.File

class FieldRepository(
    private val db: AppDatabase,
    private val moshi: Moshi,
) {
    /** Briše lokalnu novu lokaciju (i njen pending outbox) */
    suspend fun deleteLocalStation(stationId: Int) {
        // A missing station is a silent no-op, while a station not marked isLocalNew is rejected
        // with an exception.
        val station = db.stations().get(stationId) ?: return
        if (!station.isLocalNew) throw IllegalArgumentException("Samo lokalne nove lokacije se mogu obrisati ovako.")

        if (!station.clientId.isNullOrBlank()) {
            val stAdapter = moshi.adapter(PushStationDto::class.java)
            // New-station payloads are matched by clientId, so this step is skipped when the
            // station has none.
            db.outbox().pendingByKind("new_station").forEach { op ->
                val stOpDto = stAdapter.fromJson(op.payloadJson)
                if (stOpDto?.clientId == station.clientId) {
                    db.outbox().delete(op.id)
                }
            }
        }

        val pAdapter = moshi.adapter(PendingPhotoDto::class.java)
        db.outbox().pendingByKind("photo").forEach { op ->
            val p = pAdapter.fromJson(op.payloadJson) ?: return@forEach
            if (p.stationId != stationId) return@forEach
            // The photo file on storage goes with its queued upload.
            File(p.filePath).delete()
            db.outbox().delete(op.id)
            // Only negative localPhotoId rows are deleted by id here.
            if (p.localPhotoId < 0) db.photos().deleteById(p.localPhotoId)
        }
        
        val vAdapter = moshi.adapter(PushVisitDto::class.java)
        db.outbox().pendingByKind("visit").forEach { op ->
            val vd = vAdapter.fromJson(op.payloadJson) ?: return@forEach
            if (vd.trapStationId != stationId) return@forEach
            db.outbox().delete(op.id)
        }

        // Child rows are removed before the station row itself.
        db.photos().deleteForStation(stationId)
        db.visits().deleteForStation(stationId)
        db.tracks().deleteForStation(stationId)
        db.stations().deleteById(stationId)
    }

}
