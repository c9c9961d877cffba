/*
 * Bridges the saved login session, the remote API and the local station database for field work.
 * Every network call first reads the current session and configures the API client with its base
 * URL and token, so ensureApiConfigured must run before apiClient.api() is used. Server errors
 * come back as failed Result values, except in logout, where they are swallowed. Station refreshes
 * merge server data with local rows so that selection and unsynced note edits survive.
 */
package hr.valvidor.dalcamtrap.field.data

import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.api.ProjectDto
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.StationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class FieldRepository(
    private val sessionStore: SessionStore,
    private val apiClient: ApiClient,
    private val db: AppDatabase,
    val session: Flow<Session>,
) {
    suspend fun ensureApiConfigured() {
        // Reads only the first emitted session value, so a later login change is picked up on the
        // next call.
        val s = sessionStore.getSession().first()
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
        val existingDao = db.stations()
        // Each server station is looked up locally one by one, then the whole list is written with
        // a single upsert.
        val toUpsert = resp.stations.map { dto ->
            val existing = db.stations().get(dto.id)
            // Locally edited notes that are not yet synced win over the server copy.
            val isDirtyNotes = existing?.dirtyNotes == true
            val notes = if (isDirtyNotes) existing?.notes else dto.notes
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
        existingDao.upsertAll(toUpsert)
    }

    suspend fun setStationSelected(id: Int, selected: Boolean) {
        db.stations().setSelected(id, selected)
    }

}
