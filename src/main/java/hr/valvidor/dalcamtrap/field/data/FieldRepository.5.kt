/*
 * Downloads the stations the user has selected for a project and overwrites their local copies
 * along with each one's photos, track points and server visits. syncPullSelected reads a snapshot
 * of local stations and sends the selected ids in one request. For each returned station it
 * upserts the station row, then replaces dependent rows by deleting before inserting. Any failure
 * is returned inside the Result instead of being thrown.
 */
package hr.valvidor.dalcamtrap.field.data

import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.api.SyncPullRequest
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.PhotoEntity
import hr.valvidor.dalcamtrap.field.data.local.StationEntity
import hr.valvidor.dalcamtrap.field.data.local.TrackPointEntity
import hr.valvidor.dalcamtrap.field.data.local.VisitEntity
import kotlinx.coroutines.flow.first

class FieldRepository(
    private val db: AppDatabase,
    private val apiClient: ApiClient
) {

    // Pulls the selected server stations and stores them together with their photos, tracks and visits.
    suspend fun syncPullSelected(projectId: Int): Result<Int> {
        // Exceptions from configuration, selection, the response check, the network or the
        // database all become Result.failure; success carries the number of stations the server
        // returned.
        return runCatching {
            ensureApiConfigured()

            // first() takes one snapshot of the observed flow; stations with an id of zero or
            // below are never sent.
            val selected = db.stations().observeByProject(projectId).first()
                .filter { it.selected && it.id > 0 }
            if (selected.isEmpty()) {
                throw IllegalStateException("Odaberi barem jednu server lokaciju za sync.")
            }

            val response = apiClient.api().syncPull(
                SyncPullRequest(
                    projectId = projectId,
                    stationIds = selected.map { it.id },
                )
            )
            if (!response.ok) {
                throw IllegalStateException(response.error ?: "Sync pull nije uspio.")
            }

            response.stations.forEach { dto ->
                val existing = db.stations().get(dto.id)
                // Locally edited notes are kept instead of the server's.
                val preserveLocal = existing?.dirtyNotes == true
                // Notes are kept only when the existing row has dirtyNotes set, and the status
                // then stays "dirty"; with no existing row the server notes are used and the
                // status is "downloaded". A blank mapColorHex falls back to mapColor.
                db.stations().upsertAll(
                    listOf(
                        StationEntity(
                            id = dto.id,
                            projectId = projectId,
                            code = dto.code,
                            name = dto.name,
                            notes = if (preserveLocal) existing?.notes else dto.notes,
                            latitude = dto.latitude,
                            longitude = dto.longitude,
                            lastVisitDate = dto.lastVisitDate,
                            mapColorHex = dto.mapColorHex.ifBlank { dto.mapColor },
                            isActive = dto.isActive,
                            selected = true,
                            dirtyNotes = preserveLocal,
                            syncStatus = if (preserveLocal) "dirty" else "downloaded",
                        )
                    )
                )
                // Photos are deleted before the upsert so photos the server no longer lists do not
                // stay on the device.
                db.photos().deleteForStation(dto.id)
                db.photos().upsertAll(
                    dto.photos.map { photo ->
                        PhotoEntity(
                            id = photo.id,
                            stationId = dto.id,
                            caption = photo.caption,
                            takenAt = photo.takenAt,
                            url = photo.url,
                            originalUrl = photo.originalUrl,
                        )
                    }
                )

                // Old points are always removed, even when the server sends no track.
                db.tracks().deleteForStation(dto.id)
                val track = dto.track
                val rawPoints = track?.points.orEmpty()
                // Points are written only when a track exists and has points; seqNum is the list
                // index, so three points get 0, 1 and 2.
                if (rawPoints.isNotEmpty() && track != null) {
                    db.tracks().insertAll(
                        rawPoints.mapIndexed { index, point ->
                            TrackPointEntity(
                                stationId = dto.id,
                                trackId = track.id,
                                seqNum = index,
                                lat = point.lat,
                                lon = point.lon,
                            )
                        }
                    )
                }

                // Only server visits are cleared; each visit date uses intervalEnd and falls back
                // to uploadedAt.
                db.visits().deleteServerForStation(dto.id)
                db.visits().upsertAll(
                    dto.recentVisits.map { visit ->
                        VisitEntity(
                            id = visit.id,
                            stationId = dto.id,
                            notes = visit.notes,
                            visitDate = visit.intervalEnd ?: visit.uploadedAt,
                            observerName = visit.owner,
                        )
                    }
                )
            }

            // This is the server's count, which can differ from the number of selected ids sent.
            response.stations.size
        }
    }
}
