/*
 * Uploads a station photo, or keeps it on the device for later when it can't be sent now. Photos
 * for stations the server doesn't know yet, and uploads that fail with network errors or 5xx, 408
 * or 429 statuses, are passed to stagePhotoLocally. Otherwise the image bytes are read, typed and
 * posted as multipart, and the returned record is saved with absolute URLs. Everything runs inside
 * runCatching, so any exception that isn't handled here reaches the caller as a failed Result.
 */
package hr.valvidor.dalcamtrap.field.data

import android.content.Context
import android.net.Uri
import com.squareup.moshi.Moshi
import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.api.OkResponse
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.PhotoEntity
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.File
import java.io.IOException

// This file shows one part of the FieldRepository class: the photo upload path,
// which stores the picture locally when the server cannot take it and otherwise
// sends it to the API and saves the returned photo record.
// Members used here but declared in other parts of the class:
//   suspend fun ensureApiConfigured()
//   private suspend fun stagePhotoLocally(stationId: Int, uri: Uri, caption: String)
//   private fun absUrl(base: String, u: String): String
class FieldRepository(
    private val context: Context,
    private val sessionStore: SessionStore,
    private val apiClient: ApiClient,
    private val db: AppDatabase,
    private val moshi: Moshi,
) {
    /**
     * Upload slike na server ili lokalno za pending station.
     * Station je lokalni za pending (stationId>0 i is_local_new=1) ili stationId<=0.
     */
    suspend fun uploadPhoto(stationId: Int, projectId: Int, uri: Uri, caption: String): Result<Unit> =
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
                    id = stationId,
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
                        url = absUrl(base, p.url), originalUrl = absUrl(base, p.originalUrl),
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
}
