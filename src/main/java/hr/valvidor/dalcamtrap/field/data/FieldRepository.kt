/*
 * Gives the field app one access point to its signed-in session and its local database. Each read
 * passes a DAO's observable query straight through as a Flow. pendingPushSummary first reconciles
 * the outbox, then tallies the rows still waiting to upload, grouped by kind.
 */
package hr.valvidor.dalcamtrap.field.data

import android.content.Context
import android.net.Uri
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import hr.valvidor.dalcamtrap.field.BuildConfig
import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.api.AppUpdateResponse
import hr.valvidor.dalcamtrap.field.data.api.LoginRequest
import hr.valvidor.dalcamtrap.field.data.api.LoginResponse
import hr.valvidor.dalcamtrap.field.data.api.OkResponse
import hr.valvidor.dalcamtrap.field.data.api.PendingPhotoDto
import hr.valvidor.dalcamtrap.field.data.api.ProjectDto
import hr.valvidor.dalcamtrap.field.data.api.PushStationDto
import hr.valvidor.dalcamtrap.field.data.api.PushVisitDto
import hr.valvidor.dalcamtrap.field.data.api.SyncPullRequest
import hr.valvidor.dalcamtrap.field.data.api.SyncPushRequest
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.OutboxEntity
import hr.valvidor.dalcamtrap.field.data.local.PhotoEntity
import hr.valvidor.dalcamtrap.field.data.local.StationEntity
import hr.valvidor.dalcamtrap.field.data.local.TrackPointEntity
import hr.valvidor.dalcamtrap.field.data.local.VisitEntity
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Keeps no state of its own: every call reads and writes the database and API it was given.
 */
class FieldRepository(
    private val context: Context,
    private val sessionStore: SessionStore,
    private val apiClient: ApiClient,
    private val db: AppDatabase,
) {
    /**
     * Reflection-based Kotlin adapters let Moshi map Kotlin classes through their constructor
     * parameters, including default values.
     */
    private val moshi: Moshi = Moshi
        .Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    // --- session ---

    val session: Flow<Session> = sessionStore.session

    // --- reads ---

    fun stations(projectId: Int): Flow<List<StationEntity>> = db.stations().observeByProject(projectId)

    /** Selected stations of a project. */
    fun selectedStations(projectId: Int): Flow<List<StationEntity>> =
        db.stations().observeSelected(projectId)

    fun station(id: Int): Flow<StationEntity?> = db.stations().observe(id)

    fun photos(stationId: Int): Flow<List<PhotoEntity>> = db.photos().observeForStation(stationId)

    fun trackPoints(stationId: Int): Flow<List<TrackPointEntity>> = db.tracks().observePoints(stationId)

    fun visits(stationId: Int): Flow<List<VisitEntity>> = db.visits().observeForStation(stationId)

    fun pendingOutboxCount(): Flow<Int> = db.outbox().observePendingCount()

    /** Reconciles the outbox first, then counts the pending rows per kind. */
    suspend fun pendingPushSummary(): PushSummary {
        reconcileOutbox()
        // If the query returns the same kind twice, associate keeps the later count. Kinds other
        // than the four read below are ignored.
        val byKind = db.outbox().pendingCountsByKind().associate { it.kind to it.cnt }
        // Arguments are positional, so their order must match PushSummary's parameters. A kind
        // with no pending rows, such as no photos, becomes 0 instead of null.
        return PushSummary(
            byKind["new_station"] ?: 0,
            byKind["station_notes"] ?: 0,
            byKind["visit"] ?: 0,
            byKind["photo"] ?: 0,
        )
    }

    /*
     * Keeps the local outbox queue consistent with the Room database. reconcileOutbox reads each
     * pending outbox entry by kind and parses its JSON payload with a Moshi adapter. It deletes
     * entries that fail to parse or whose station is not stored locally. Then it rebuilds pending
     * visit rows from the visit entries that remain. The pruning pass must run first so that dropped
     * visits are not mirrored.
     */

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
                        stationId = dto.trapStationId,
                        notes = dto.notes,
                        dateLabel = "${dto.visitDate}$time",
                    )
                )
            )
        }
    }

    /*
     * Logs a field user in and discards locally created data that has not been uploaded yet, working
     * through the session store, the API client and the local database. The reset first reconciles the
     * outbox and then clears stations, visits, photos and their queued outbox entries. Login failures
     * come back as a failed Result.
     */

    suspend fun resetPendingNewData(projectId: Int): String {
        reconcileOutbox()

        val localNewStations = db.stations().localNewForProject(projectId)
        localNewStations.forEach { deleteLocalStation(it.id) }
        // Pending visit entries in the outbox are discarded as well.
        db.outbox().pendingByKind("visit").forEach { db.outbox().delete(it.id) }
        db.visits().deleteLocalPending()

        val photoAdapter = moshi.adapter(PendingPhotoDto::class.java)
        for (entry in db.outbox().pendingByKind("photo")) {
            val payload: PendingPhotoDto? = photoAdapter.fromJson(entry.payloadJson)
            // A null payload skips the file and photo deletions, but its outbox entry is still
            // removed below.
            payload?.filePath?.let { path ->
                File(path).delete()
            }
            // Only photo rows with a negative local id are deleted: -3 is removed, while 12 keeps
            // its row.
            if (payload != null && payload.localPhotoId < 0) {
                db.photos().deleteById(payload.localPhotoId)
            }
            db.outbox().delete(entry.id)
        }
        db.outbox().pendingByKind("new_station").forEach { db.outbox().delete(it.id) }

        return "Lokalni novi podaci obrisani (lokacije, obilasci, slike). Napomene na postojećim lokacijama ostaju."
    }

    suspend fun login(baseUrl: String, username: String, password: String): Result<Unit> = runCatching {
        apiClient.configure(baseUrl = baseUrl, token = "")
        val api = apiClient.api()
        val response: LoginResponse = api.login(LoginRequest(username, password))
        val token = response.token
        // Success needs both the ok flag and a non-blank token; otherwise error() throws, and
        // runCatching turns that into a failed Result.
        if (response.ok && !token.isNullOrBlank()) {
            apiClient.configure(baseUrl = baseUrl, token = token)
            // Reached only after a successful login. The first returned project is saved, and an empty
            // list leaves the saved project unchanged. It is saved before the token, so the session
            // that first carries the token already holds the project whose stations are refreshed.
            response.projects.firstOrNull()?.let { project ->
                sessionStore.saveProject(project.id, project.name)
            }
            sessionStore.saveLogin(baseUrl, username, token)
        } else {
            error(response.error ?: "Prijava nije uspjela.")
        }
    }

    /*
     * Bridges the saved login session, the remote API and the local station database for field work.
     * Every network call first reads the current session and configures the API client with its base
     * URL and token, so ensureApiConfigured must run before apiClient.api() is used. Server errors
     * come back as failed Result values, except in logout, where they are swallowed. Station refreshes
     * merge server data with local rows so that selection and unsynced note edits survive.
     */

    suspend fun ensureApiConfigured() {
        // Reads only the first emitted session value, so a later login change is picked up on the
        // next call.
        val s = sessionStore.session.first()
        // Throws IllegalArgumentException when either the base URL or the token is blank; callers
        // inside runCatching turn that into a failed Result.
        require(s.baseUrl.isNotBlank() && s.token.isNotBlank()) { "Niste prijavljeni." }
        apiClient.configure(s.baseUrl, s.token)
    }

    suspend fun logout() {
        // A failed server logout is ignored; local auth is cleared regardless.
        runCatching {
            ensureApiConfigured()
            val api = apiClient.api()
            api.logout()
        }
        sessionStore.clearAuth()
    }

    suspend fun loadProjects(): Result<List<ProjectDto>> = runCatching {
        ensureApiConfigured()
        val api = apiClient.api()
        val resp = api.projects()
        // A response with ok false becomes an IllegalStateException carrying the server's message
        // or a fallback text.
        if (!resp.ok) error(resp.error ?: "Greška pri učitavanju projekata.")
        resp.projects
    }

    suspend fun selectProject(id: Int, name: String) {
        sessionStore.saveProject(id, name)
    }

    suspend fun refreshStationList(projectId: Int): Result<Unit> = runCatching {
        ensureApiConfigured()
        val api = apiClient.api()
        val resp = api.stations(projectId)
        if (!resp.ok) error(resp.error ?: "Greška pri listi lokacija.")
        // Each server station is looked up locally one by one, then the whole list is written with
        // a single upsert.
        val toUpsert = resp.stations.map { dto ->
            val existing = db.stations().get(dto.id)
            // Locally edited notes that are not yet synced win over the server copy.
            val isDirtyNotes = existing?.dirtyNotes == true
            val notes = if (isDirtyNotes) existing.notes else dto.notes
            // An empty or whitespace-only hex value falls back to the DTO's mapColor field.
            val mapColor = if (dto.mapColorHex.isBlank()) dto.mapColor else dto.mapColorHex
            // Dirty outranks every other stored status; an existing "uploaded" row with clean
            // notes stays "uploaded", while a new station or an unrecognised status becomes
            // "none".
            val syncStatus = when {
                isDirtyNotes || existing?.syncStatus == "dirty" -> "dirty"
                existing?.syncStatus == "uploaded" -> "uploaded"
                existing?.syncStatus == "downloaded" -> "downloaded"
                else -> "none"
            }
            StationEntity(
                id = dto.id,
                projectId = projectId,
                code = dto.code,
                name = dto.name,
                notes = notes,
                latitude = dto.latitude,
                longitude = dto.longitude,
                lastVisitDate = dto.lastVisitDate,
                mapColorHex = mapColor,
                isActive = dto.isActive,
                selected = existing?.selected == true,
                dirtyNotes = isDirtyNotes,
                syncStatus = syncStatus,
            )
        }
        // Stations absent from the response are not deleted; only the returned ones are written.
        db.stations().upsertAll(toUpsert)
    }

    suspend fun setStationSelected(id: Int, selected: Boolean) {
        db.stations().setSelected(id, selected)
    }

    /*
     * Downloads the stations the user has selected for a project and overwrites their local copies
     * along with each one's photos, track points and server visits. syncPullSelected reads a snapshot
     * of local stations and sends the selected ids in one request. For each returned station it
     * upserts the station row, then replaces dependent rows by deleting before inserting. Any failure
     * is returned inside the Result instead of being thrown.
     */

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
                            notes = if (preserveLocal) existing.notes else dto.notes,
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
                // Points are written only when a track exists and has points; seq is the list
                // index, so three points get 0, 1 and 2.
                if (rawPoints.isNotEmpty() && track != null) {
                    db.tracks().insertAll(
                        rawPoints.mapIndexed { index, point ->
                            TrackPointEntity(
                                stationId = dto.id,
                                trackId = track.id,
                                seq = index,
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
                            dateLabel = visit.intervalEnd ?: visit.uploadedAt,
                            owner = visit.owner,
                        )
                    }
                )
            }

            // This is the server's count, which can differ from the number of selected ids sent.
            response.stations.size
        }
    }

    /*
     * Records ranger edits on the device first and queues them as JSON outbox items for later sync.
     * Station notes are written to the local row, then either merged into a pending new-station
     * payload or queued as a notes-only push. A visit gets a fresh client id, an outbox item, a dirty
     * station flag and an optimistic local row. Both methods share the outbox and the station sync
     * status through the database.
     */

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
                trapStationId = stationId,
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
                    dateLabel   = "$visitDate" + (if (visitTime.isNullOrBlank()) "" else "T$visitTime:00"),
                ),
            ),
        )
    }

    /*
     * Creates a station on the device before any server knows about it. The station row is written to
     * the local database, a JSON push payload goes into the outbox under kind new_station, and a visit
     * is queued for the new local id. One random client UUID links the local row to its outbox
     * payload.
     */

    // Creates a station locally: validates input, stores the station and its outbox payload,
    // and queues a visit for it. Local stations get negative ids below the current minimum.
    suspend fun createLocalStation(
        projectId: Int,
        name: String,
        lat: Double,
        lon: Double,
        visitDate: LocalDate?,
        visitTime: String?,
        // Accepted from the form but stored nowhere: neither the stations table nor the push
        // JSON has a place for a microlocation code.
        microlocationCode: Int?
    ): StationEntity {
        val cleanName = name.trim()
        // Both checks throw before anything is written, so rejected input leaves no rows behind.
        if (cleanName.isBlank()) throw IllegalArgumentException("Ime lokacije je obavezno.")
        // The ranges are inclusive, and NaN fails the membership test, so NaN coordinates are
        // rejected too.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) throw IllegalArgumentException("GPS je izvan raspona.")

        val clientUuid = UUID.randomUUID().toString()
        // Examples: a minimum of -3 gives -4, and a minimum of 5 gives 4, which is capped to -1.
        // So the new id is always negative.
        val localId = (db.stations().minId() - 1).coerceAtMost(-1)
        // A null date falls back to today, and that same date serves as both the last visit date
        // and the visit date.
        val date = visitDate ?: LocalDate.now()

        val local = StationEntity(
            id = localId,
            projectId = projectId,
            name = cleanName,
            code = cleanName,
            notes = "",
            latitude = lat,
            longitude = lon,
            lastVisitDate = date.toString(),
            isActive = true,
            syncStatus = "dirty",
            isLocalNew = true,
            clientId = clientUuid
        )

        db.stations().upsertAll(listOf(local))
        val stationAdapter = moshi.adapter(PushStationDto::class.java)
        val stationDto = PushStationDto(
            clientId = clientUuid,
            name = cleanName,
            code = cleanName,
            latitude = lat,
            longitude = lon,
            lastVisitDate = date.toString()
        )
        // The payload identifies the station by clientUuid, not by the negative local id.
        db.outbox().insert(
            OutboxEntity(
                kind = "new_station",
                payloadJson = stationAdapter.toJson(stationDto)
            )
        )
        queueVisit(localId, "", date, visitTime)
        return local
    }

    /*
     * Deletes a station that exists only on this device, along with its queued outbox operations,
     * photo files and local rows. Outbox payloads are JSON, so each pending operation is decoded with
     * Moshi and matched to the station before it is removed.
     */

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

    /*
     * Sends locally queued changes to the server through one push call per phase, reading queued items
     * from the outbox by kind and decoding their JSON with Moshi adapters. New stations go first
     * because the server's response supplies permanent ids. Those ids are then written into photos,
     * visits, tracks, queued visit and photo payloads, and the station row itself. The later phases
     * for notes, visits and photos rely on those remapped ids and throw if a station id is still zero
     * or negative. runCatching turns any failure into a failed Result, and success returns a short
     * summary built from per-kind counters.
     */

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
                        // The stored row is marked uploaded and no longer local-new, with
                        // dirtyNotes false and an empty client id, and the server's code replaces
                        // the local code only when present.
                        db.stations().upsertAll(
                            listOf(
                                localStation.copy(
                                    id = newStationId,
                                    code = serverStation.code ?: localStation.code,
                                    syncStatus = "uploaded",
                                    isLocalNew = false,
                                    dirtyNotes = false,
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

    /*
     * Rewrites queued outbox payloads so visits and photos recorded against one station id point at
     * another. Each helper lists pending rows of its kind, decodes them with the given Moshi adapter,
     * and swaps each matching row for a freshly inserted copy carrying the new id.
     */

    /**
     * Walks the pending "visit" outbox rows that point at [oldId] and replaces each
     * of them with a new row whose payload points at [newId].
     */
    private suspend fun remapVisitOutboxStationIds(
        adapter: JsonAdapter<PushVisitDto>,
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
        adapter: JsonAdapter<PendingPhotoDto>,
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

    /*
     * Copies a picked image into app storage and records it for a later upload. Bytes are read first,
     * so a missing, unreadable or empty source fails before any file or database row is created. Next
     * come the saved copy, a placeholder photo row and an outbox entry whose JSON carries that row's
     * ID and the file's absolute path. Last, the station's sync status is set to "dirty".
     */

    /**
     * Lokalno „staging” fotografije: kopira bajtove s URI-ja u interni spremnik
     * (`pending_photos/`), otkrije MIME, odbije HEIC, napravi red u Room-u s negativnim ID-em,
     * stavi stavku u outbox i označi stanicu kao „dirty”.
     */
    private suspend fun stagePhotoLocally(stationId: Int, uri: Uri, caption: String) {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri)?.lowercase().orEmpty()

        // Only "file" URIs are read straight from disk. Other schemes go through the content
        // resolver, and if it returns no stream the bytes become null.
        val bytes: ByteArray? = when (uri.scheme?.lowercase()) {
            "file" -> {
                val path = uri.path ?: error("Neispravan file URI.")
                val src = File(path).takeIf { it.isFile }
                src?.readBytes() ?: error("Lokalna slika nestala prije spremanja.")
            }
            else -> resolver.openInputStream(uri)?.use { it.readBytes() }
        }
        checkNotNull(bytes) { "Ne mogu pročitati sliku (URI više nije dostupan)." }
        require(bytes.isNotEmpty()) { "Prazna slika." }

        // The MIME type is matched by substring. For example, "image/png" gives ".png", while an
        // empty or unrecognised type falls back to ".jpg".
        val ext = when {
            mime.contains("png") -> ".png"
            mime.contains("webp") -> ".webp"
            mime.contains("gif") -> ".gif"
            mime.contains("heic") || mime.contains("heif") -> ".heic"
            else -> ".jpg"
        }
        if (ext == ".heic") {
            error("HEIC nije podržan — spremi/slikaj kao JPEG ili odaberi JPG/PNG.")
        }

        val dir = File(context.filesDir, "pending_photos").apply { mkdirs() }
        // The file name is made unique only by the current millisecond.
        val out = File(dir, "p_${System.currentTimeMillis()}$ext")
        out.writeBytes(bytes)

        // Lokalni ID-evi su negativni i uvijek manji od najmanjeg postojećeg.
        val localPhotoId = (db.photos().minId() - 1).coerceAtMost(-1)
        // The url and original URL both point to the local copy, and takenAt stays null.
        val localUri = Uri.fromFile(out).toString()
        db.photos().upsertAll(
            listOf(
                PhotoEntity(
                    id = localPhotoId,
                    stationId = stationId,
                    caption = caption,
                    takenAt = null,
                    url = localUri,
                    originalUrl = localUri,
                ),
            ),
        )
        val payload = moshi.adapter(PendingPhotoDto::class.java).toJson(
            PendingPhotoDto(
                stationId = stationId,
                localPhotoId = localPhotoId,
                filePath = out.absolutePath,
                caption = caption,
                mime = mime.ifBlank { "image/jpeg" },
            ),
        )
        db.outbox().insert(OutboxEntity(kind = "photo", payloadJson = payload))
        db.stations().setSyncStatus(stationId, "dirty")
    }

    /*
     * Uploads a locally stored pending photo for a station and records the server's result in the
     * local database. The photo goes to the API as a multipart request, and failures are thrown as
     * errors carrying the best message available. On success the server's photo row replaces any local
     * placeholder, its URLs are made absolute against the session's base URL, the local file is
     * deleted and the station is marked uploaded.
     */

    private suspend fun uploadPendingPhotoFile(projectId: Int, stationId: Int, p: PendingPhotoDto) {
        val f = File(p.filePath)
        // A missing file stops the upload before any request is sent.
        if (!f.isFile) error("Lokalna slika nestala: ${p.filePath}")
        val mediaType = p.mime.toMediaTypeOrNull()
        val photoPart = MultipartBody.Part.createFormData("photo", f.name, f.asRequestBody(mediaType))
        val res = try {
            val requestProjectId = projectId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val requestCaption = p.caption.toRequestBody("text/plain".toMediaTypeOrNull())
            apiClient.api().uploadPhoto(stationId, requestProjectId, requestCaption, photoPart)
        } catch (e: HttpException) {
            // Prefer the server's error message, then the raw body, then the status code.
            val raw = e.response()?.errorBody()?.string()?.take(300).orEmpty()
            // If parsing fails or yields no error field, the raw body (at most 300 characters) is
            // used instead.
            val parsed = runCatching { moshi.adapter(OkResponse::class.java).fromJson(raw)?.error }.getOrNull()
            error(parsed ?: raw.ifBlank { "HTTP ${e.code()}" })
        }
        if (!res.ok || res.photo == null) error(res.error ?: "Upload slike nije uspio.")
        val photo = res.photo
        val base = sessionStore.session.first().baseUrl.trim().trimEnd('/')
        // A row with a negative localPhotoId is deleted, so only the server's row, keyed by
        // photo.id, remains.
        if (p.localPhotoId < 0) db.photos().deleteById(p.localPhotoId)
        db.photos().upsertAll(
            listOf(
                PhotoEntity(
                    id = photo.id,
                    stationId = stationId,
                    caption = photo.caption,
                    takenAt = photo.takenAt,
                    url = absoluteUrl(base, photo.url),
                    originalUrl = absoluteUrl(base, photo.originalUrl),
                ),
            ),
        )
        // The file is deleted only after the database write succeeds, so any earlier error keeps
        // it on disk.
        f.delete()
        db.stations().setSyncStatus(stationId, "uploaded")
    }

    // Resolves a relative URL against the given base; absolute http(s) URLs are returned as is.
    private fun absoluteUrl(base: String, maybeRelative: String): String {
        if (maybeRelative.startsWith("http://") || maybeRelative.startsWith("https://")) return maybeRelative
        // For example, base "host" with "img/a.jpg" or "/img/a.jpg" gives "host/img/a.jpg".
        return base + (if (maybeRelative.startsWith("/")) maybeRelative else "/$maybeRelative")
    }

    /*
     * Uploads a station photo, or keeps it on the device for later when it can't be sent now. Photos
     * for stations the server doesn't know yet, and uploads that fail with network errors or 5xx, 408
     * or 429 statuses, are passed to stagePhotoLocally. Otherwise the image bytes are read, typed and
     * posted as multipart, and the returned record is saved with absolute URLs. Everything runs inside
     * runCatching, so any exception that isn't handled here reaches the caller as a failed Result.
     */

    /**
     * Upload slike na server ili lokalno za pending station.
     * Station je lokalni za pending (stationId>0 i is_local_new=1) ili stationId<=0.
     */
    suspend fun uploadPhoto(stationId: Int, projectId: Int, uri: Uri, caption: String = ""): Result<Unit> =
        runCatching {
            // Pending stanica (stationId <= 0 ili lokalno nova): server je ne zna,
            // pa fotku samo spremamo lokalno.
            val existing = db.stations().get(stationId)
            // A positive id with no row in the stations table counts as a server station, so it is
            // uploaded rather than staged.
            val isLocalStation = stationId <= 0 || existing?.isLocalNew == true
            if (isLocalStation) {
                stagePhotoLocally(stationId, uri, caption)
                // Returning before ensureApiConfigured means pending stations never need a
                // configured API.
                return@runCatching
            }
            // This call is outside the try, so any error it raises fails the Result instead of
            // staging the photo.
            ensureApiConfigured()
            try {
                val cr = context.contentResolver
                // An unknown type becomes an empty string, which later picks the JPEG defaults.
                val mime = cr.getType(uri)?.lowercase() ?: ""
                // Učitaj u byte[]: file:// direktno s diska, ostalo preko ContentResolver-a.
                val bytes: ByteArray = when (uri.scheme?.lowercase()) {
                    "file" -> {
                        // These IllegalStateExceptions are not caught below, so a missing file
                        // fails the Result and is not staged.
                        val path = uri.path ?: throw IllegalStateException("Neispravan file URI.")
                        val f = File(path)
                        if (!f.isFile) throw IllegalStateException(
                            "Lokalna slika nestala prije uploada."
                        )
                        // An IOException from reading lands in the IOException handler and stages
                        // the photo.
                        f.readBytes()
                    }
                    else -> cr.openInputStream(uri)?.use { it.readBytes() }
                } ?: throw IllegalStateException(
                    "Ne mogu pročitati sliku (URI više nije dostupan)."
                )
                if (bytes.isEmpty()) throw IllegalArgumentException("Prazna slika.")
                // For example, an empty mime sends "image/jpeg" and the extension ".jpg".
                val mediaTypeStr = if (mime.isNotBlank()) mime else "image/jpeg"
                // Matching is by substring, so "image/x-png" gives ".png"; an unmatched type such
                // as image/bmp gets ".jpg" but keeps its reported media type.
                val ext = when {
                    mime.contains("png") -> ".png"
                    mime.contains("webp") -> ".webp"
                    mime.contains("gif") -> ".gif"
                    mime.contains("heic") || mime.contains("heif") -> ".heic"
                    else -> ".jpg"
                }
                // HEIC se odbija prije uploada.
                if (ext == ".heic") {
                    throw IllegalStateException(
                        "HEIC nije podržan — spremi/slikaj kao JPEG ili odaberi JPG/PNG."
                    )
                }
                // The name uses a millisecond timestamp, so two uploads in the same millisecond
                // share it.
                val name = "photo_${System.currentTimeMillis()}$ext"
                val mediaType = mediaTypeStr.toMediaTypeOrNull()
                val filePart = MultipartBody.Part.createFormData(
                    "photo", name, bytes.toRequestBody(mediaType),
                )
                // The project id and caption are sent as text/plain form parts next to the file.
                val resp = apiClient.api().uploadPhoto(
                    stationId = stationId,
                    projectId = projectId.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    caption = caption.toRequestBody("text/plain".toMediaTypeOrNull()),
                    photo = filePart,
                )
                val p = resp.photo
                // error() throws IllegalStateException, which neither handler catches, so a body
                // with ok=false fails the Result rather than staging.
                if (!resp.ok || p == null) error(resp.error ?: "Upload slike nije uspio.")
                // Trailing slashes are stripped from the base URL before the server's paths are
                // resolved against it.
                val base = sessionStore.session.first().baseUrl.trim().trimEnd('/')
                db.photos().upsertAll(listOf(
                    PhotoEntity(
                        id = p.id, stationId = stationId, caption = p.caption, takenAt = p.takenAt,
                        url = absoluteUrl(base, p.url), originalUrl = absoluteUrl(base, p.originalUrl),
                    )
                ))
            } catch (e: IOException) {
                // Mrežna greška: spremi fotku lokalno umjesto da je odbaci.
                stagePhotoLocally(stationId, uri, caption)
            } catch (e: HttpException) {
                val code = e.code()
                // For example, 503, 408 and 429 stage the photo, while 400 or 413 report an error.
                val networkFailure = (code in 500..599) || code == 408 || code == 429
                if (networkFailure) {
                    // Privremeni problem na serveru (5xx, 408, 429) — spremi lokalno.
                    stagePhotoLocally(stationId, uri, caption)
                } else {
                    // Server je odbio fotku — podigni grešku s njegovom porukom.
                    val bodyStr = e.response()?.errorBody()?.string()?.take(300).orEmpty()
                    // If the body isn't parseable JSON or has no error field, the first 300
                    // characters of the raw body are used, or "HTTP 413" when it is blank.
                    val msg = runCatching {
                        moshi.adapter(OkResponse::class.java).fromJson(bodyStr)?.error
                    }.getOrNull() ?: bodyStr.ifBlank { "HTTP $code" }
                    // Thrown inside runCatching, this becomes the message of the failed Result.
                    throw IllegalStateException(msg)
                }
            }
        }

    /*
     * Uploads a station's track file to the server and stores the points the server returns in the
     * local database. uploadTrackFile reads the file through the content resolver, checks its
     * extension and sends it as a multipart request with text form fields. Only after a successful
     * response does it clear the station's stored points and insert the new ones. Any failure along
     * the way comes back as a failed Result rather than a thrown exception.
     */

    // — Tracks —

    /**
     * Pošalji track datoteku na server i zapiši vraćene točke u lokalnu bazu.
     * Podržani formati: .gpx, .geojson, .json. Nakon uspješnog uploada stari track za ovu stanicu
     * se zamjenjuje.
     */
    suspend fun uploadTrackFile(
        stationId: Int,
        projectId: Int,
        uri: Uri,
        displayName: String
    ): Result<Unit> = runCatching {
        ensureApiConfigured()
        // A null stream fails through error(), which runCatching turns into a failed Result.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Ne mogu pročitati track datoteku.")
        val lower = displayName.lowercase()
        require(
            lower.endsWith(".gpx") || lower.endsWith(".geojson") || lower.endsWith(".json")
        ) { "Podržani formati: .gpx, .geojson, .json" }

        // Both .geojson and .json are sent as GeoJSON.
        val mime = when {
            lower.endsWith(".gpx") -> "application/gpx+xml"
            else -> "application/geo+json"
        }
        val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData("track", displayName, body)

        fun text(v: String): RequestBody = v.toRequestBody("text/plain".toMediaTypeOrNull())

        val resp = apiClient.api().uploadTrack(
            stationId,
            text(projectId.toString()),
            text(displayName.substringBeforeLast('.')),
            text("1"),
            filePart
        )
        // Both the ok flag and a track are required, and a generic message is used when the server
        // gives no error text.
        if (!resp.ok || resp.track == null) {
            error(resp.error ?: "Upload tracka nije uspio.")
        }
        val t = resp.track
        // This only runs after a successful response, so a failed upload leaves the station's
        // earlier points untouched.
        db.tracks().deleteForStation(stationId)
        // The seq is 0-based and follows the server's point order.
        val pts = t.points.mapIndexed { idx, p ->
            TrackPointEntity(
                stationId = stationId,
                trackId = t.id,
                seq = idx,
                lat = p.lat,
                lon = p.lon,
            )
        }
        db.tracks().insertAll(pts)
    }

    /*
     * Wraps the API client's update check in a Result and turns counts of pending local changes into a
     * confirmation message.
     */

    /**
     * Any Throwable from the configuration check or the request becomes Result.failure, so this
     * never throws to callers.
     */
    suspend fun checkAppUpdate(): Result<AppUpdateResponse> {
        return try {
            ensureApiConfigured()
            Result.success(apiClient.api().appUpdate(BuildConfig.VERSION_CODE))
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    data class PushSummary(
        val newStations: Int = 0,
        val noteUpdates: Int = 0,
        val visits: Int = 0,
        val photos: Int = 0
    ) {
        /**
         * True only when all four counts are zero, as in the defaults.
         */
        val isEmpty: Boolean
            get() = newStations == 0 && noteUpdates == 0 && visits == 0 && photos == 0

        fun description(): String =
            if (isEmpty) {
                "Nema lokalnih izmjena za slanje na server."
            } else {
                // Zero counts are skipped; visits 2 and photos 5 give the header, two bullets, a
                // blank line and the question.
                buildList {
                    add("Sync UP će poslati lokalne izmjene na server:")
                    if (newStations > 0) add("• Nove lokacije: $newStations")
                    if (noteUpdates > 0) add("• Ažurirane napomene lokacija: $noteUpdates")
                    if (visits > 0) add("• Novi obilasci: $visits")
                    if (photos > 0) add("• Slike: $photos")
                    add("")
                    add("Nastaviti?")
                }.joinToString("\n")
            }
    }
}
