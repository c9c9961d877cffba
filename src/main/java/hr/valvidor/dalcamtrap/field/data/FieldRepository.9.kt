/*
 * Sends locally queued changes to the server through one push call per phase, reading queued items
 * from the outbox by kind and decoding their JSON with Moshi adapters. New stations go first
 * because the server's response supplies permanent ids. Those ids are then written into photos,
 * visits, tracks, queued visit and photo payloads, and the station row itself. The later phases
 * for notes, visits and photos rely on those remapped ids and throw if a station id is still zero
 * or negative. runCatching turns any failure into a failed Result, and success returns a short
 * summary built from per-kind counters.
 */
package hr.valvidor.dalcamtrap.field.data

import com.squareup.moshi.Moshi
import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.api.PendingPhotoDto
import hr.valvidor.dalcamtrap.field.data.api.PushStationDto
import hr.valvidor.dalcamtrap.field.data.api.PushVisitDto
import hr.valvidor.dalcamtrap.field.data.api.SyncPushRequest
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase

/**
 * Keeps no state of its own: every call reads and writes the database and API it was given.
 */
class FieldRepository(
    private val apiClient: ApiClient,
    private val db: AppDatabase,
    private val moshi: Moshi
) {

    // Pushes queued new stations, station notes, visits and photos to the server, in that order,
    // and moves local records of new stations over to the ids the server assigned.
    suspend fun syncPush(projectId: Int): Result<String> = runCatching {
        // Both calls run before any outbox read, so the reads below see whatever state they leave
        // behind.
        ensureApiConfigured()
        reconcileOutbox()

        val stationAdapter = moshi.adapter(PushStationDto::class.java)
        val visitAdapter = moshi.adapter(PushVisitDto::class.java)
        val photoAdapter = moshi.adapter(PendingPhotoDto::class.java)

        // These counters feed only the closing summary, and the station counter covers both new
        // stations and note updates.
        var uploadedStations = 0
        var uploadedVisits = 0
        var uploadedPhotos = 0

        val pendingStationsOutbox = db.outbox().pendingByKind("new_station")
        val stations = pendingStationsOutbox
            .mapNotNull { item ->
                val station = stationAdapter.fromJson(item.payloadJson) ?: return@mapNotNull null
                // Values edited locally after the station was queued take precedence over the queued payload.
                val localStation = station.clientId?.let { db.stations().getByClientId(it) }
                // Blank local notes fall back to the queued notes, and a null local altitude or
                // last visit date keeps the queued value.
                station.copy(
                    notes = localStation?.notes?.takeUnless { it.isBlank() } ?: station.notes,
                    altitude = localStation?.altitude ?: station.altitude,
                    lastVisitDate = localStation?.lastVisitDate ?: station.lastVisitDate
                )
            }
        if (stations.isNotEmpty()) {
            // Stations are sent with an empty visit list so the created stations in the response
            // can be matched back by client id.
            val sync = apiClient.api().syncPush(SyncPushRequest(projectId, stations, emptyList()))
            sync.createdStations.forEach { serverStation ->
                val clientId = serverStation.clientId?.trim().orEmpty()
                if (clientId.isNotEmpty()) {
                    val localStation = db.stations().getByClientId(clientId)
                    if (localStation != null) {
                        val oldStationId = localStation.id
                        val newStationId = serverStation.id
                        // All references to the old id move before the old row is deleted, so
                        // nothing points at a missing station. For example, a local station -3
                        // that the server creates as 57 has its photos, visits, tracks and queued
                        // payloads changed from -3 to 57, then row -3 is replaced by row 57.
                        db.photos().reassignStation(oldStationId, newStationId)
                        db.visits().reassignStation(oldStationId, newStationId)
                        db.tracks().reassignStation(oldStationId, newStationId)
                        remapVisitOutboxStationIds(visitAdapter, oldStationId, newStationId)
                        remapPhotoOutboxStationIds(photoAdapter, oldStationId, newStationId)
                        db.stations().deleteById(oldStationId)
                        // The stored row is marked uploaded with notesDirty false and an empty
                        // client id, and the server's code replaces the local code only when
                        // present.
                        db.stations().upsertAll(
                            listOf(
                                localStation.copy(
                                    id = newStationId,
                                    code = serverStation.code ?: localStation.code,
                                    syncStatus = "uploaded",
                                    notesDirty = false,
                                    clientId = ""
                                )
                            )
                        )
                    }
                }
            }
            if (sync.createdStations.isNotEmpty()) {
                // Once any station is created, every queued new-station item is removed, and the
                // count comes from the server's created entries, not from the items sent.
                pendingStationsOutbox.forEach { db.outbox().delete(it.id) }
                uploadedStations += sync.createdStations.size
            }
            // The run throws only when nothing was created, so a partial success still goes on to
            // notes, visits and photos.
            if (!sync.ok && sync.errors.isNotEmpty() && sync.createdStations.isEmpty()) {
                throw IllegalStateException(sync.errors.joinToString("\n"))
            }
        }

        val pendingNotesOutbox = db.outbox().pendingByKind("station_notes")
        val stationNotes = pendingNotesOutbox
            .mapNotNull { stationAdapter.fromJson(it.payloadJson) }
            .filter { (it.id ?: 0) > 0 }
        if (stationNotes.isNotEmpty()) {
            val sync = apiClient.api().syncPush(SyncPushRequest(projectId, stationNotes, emptyList()))
            // A failed response with errors throws before the outbox is cleared, so the notes stay
            // queued for the next run.
            if (!sync.ok && sync.errors.isNotEmpty()) throw IllegalStateException(sync.errors.joinToString("\n"))
            pendingNotesOutbox.forEach { db.outbox().delete(it.id) }
            uploadedStations += stationNotes.size
            stationNotes.forEach { station ->
                station.id?.let { db.stations().clearDirtyNotes(it, "uploaded") }
            }
        }

        val pendingVisitsOutbox = db.outbox().pendingByKind("visit")
        val visits = pendingVisitsOutbox
            .mapNotNull { visitAdapter.fromJson(it.payloadJson) }
            .map { visit ->
                if (visit.trapStationId <= 0) {
                    val serverStationId = db.stations().get(visit.trapStationId)?.id
                    if (serverStationId != null && serverStationId > 0) {
                        visit.copy(trapStationId = serverStationId)
                    } else {
                        visit
                    }
                } else {
                    visit
                }
            }
        // A single unresolved visit stops the run before any visit is sent, so all visits stay
        // queued.
        val unresolvedVisits = visits.any { it.trapStationId <= 0 }
        if (unresolvedVisits) {
            throw IllegalStateException("Neki obilasci još nemaju server lokaciju — Sync UP nove lokacije nije uspio.")
        }
        if (visits.isNotEmpty()) {
            val sync = apiClient.api().syncPush(SyncPushRequest(projectId, emptyList(), visits))
            if (!sync.ok && sync.errors.isNotEmpty()) throw IllegalStateException(sync.errors.joinToString("\n"))
            pendingVisitsOutbox.forEach { db.outbox().delete(it.id) }
            uploadedVisits = visits.size
            visits.forEach { visit ->
                db.stations().setSyncStatus(visit.trapStationId, "uploaded")
            }
        }

        // Photos go one at a time, and each item is deleted right after its upload, so a failure
        // partway keeps only the remaining photos queued.
        db.outbox().pendingByKind("photo").forEach { item ->
            val dto = photoAdapter.fromJson(item.payloadJson) ?: return@forEach
            val stationId = if (dto.stationId <= 0) {
                db.stations().get(dto.stationId)?.id ?: dto.stationId
            } else {
                dto.stationId
            }
            // This uses the same resolution as visits, and photos uploaded before the throw stay
            // uploaded.
            if (stationId <= 0) {
                throw IllegalStateException("Slika čeka lokaciju na serveru — Sync UP lokacije nije uspio.")
            }
            uploadPendingPhotoFile(projectId, stationId, dto)
            db.outbox().delete(item.id)
            uploadedPhotos += 1
        }

        // Zero counts are left out; for example, 2 stations, 0 visits and 1 photo give "Poslano:
        // lokacije 2 slike 1."
        if (uploadedStations == 0 && uploadedVisits == 0 && uploadedPhotos == 0) {
            "Nema lokalnih izmjena za slanje."
        } else {
            buildString {
                append("Poslano:")
                if (uploadedStations > 0) append(" lokacije $uploadedStations")
                if (uploadedVisits > 0) append(" obilasci $uploadedVisits")
                if (uploadedPhotos > 0) append(" slike $uploadedPhotos")
                append(".")
            }
        }
    }

}
