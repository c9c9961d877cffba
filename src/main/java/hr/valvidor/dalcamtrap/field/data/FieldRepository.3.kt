/*
 * Logs a field user in and discards locally created data that has not been uploaded yet, working
 * through the session store, the API client and the local database. The reset first reconciles the
 * outbox and then clears stations, visits, photos and their queued outbox entries. Login failures
 * come back as a failed Result.
 */
package hr.valvidor.dalcamtrap.field.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.api.LoginRequest
import hr.valvidor.dalcamtrap.field.data.api.LoginResponse
import hr.valvidor.dalcamtrap.field.data.api.PendingPhotoDto
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import java.io.File

class FieldRepository(
    private val sessionStore: SessionStore,
    private val apiClient: ApiClient,
    private val db: AppDatabase,
) {

    private val moshi: Moshi = Moshi
        .Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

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
            sessionStore.saveLogin(baseUrl, username, token)
        } else {
            error(response.error ?: "Prijava nije uspjela.")
        }
        // Reached only after a successful login. The first returned project is saved, and an empty
        // list leaves the saved project unchanged.
        response.projects.firstOrNull()?.let { project ->
            sessionStore.saveProject(project.id, project.name)
        }
    }

}
