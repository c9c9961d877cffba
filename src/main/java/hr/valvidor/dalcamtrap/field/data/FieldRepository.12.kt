/*
 * Uploads a locally stored pending photo for a station and records the server's result in the
 * local database. The photo goes to the API as a multipart request, and failures are thrown as
 * errors carrying the best message available. On success the server's photo row replaces any local
 * placeholder, its URLs are made absolute against the session's base URL, the local file is
 * deleted and the station is marked uploaded.
 */
package hr.valvidor.dalcamtrap.field.data

import com.squareup.moshi.Moshi
import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.api.OkResponse
import hr.valvidor.dalcamtrap.field.data.api.PendingPhotoDto
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.PhotoEntity
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

class FieldRepository(
    private val sessionStore: SessionStore,
    private val apiClient: ApiClient,
    private val db: AppDatabase,
    private val moshi: Moshi
) {
    val session: Flow<Session> = sessionStore.session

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

    private fun absoluteUrl(base: String, maybeRelative: String): String {
        if (maybeRelative.startsWith("http://") || maybeRelative.startsWith("https://")) return maybeRelative
        // For example, base "host" with "img/a.jpg" or "/img/a.jpg" gives "host/img/a.jpg".
        return base + (if (maybeRelative.startsWith("/")) maybeRelative else "/$maybeRelative")
    }

}
