/*
 * Uploads a station's track file to the server and stores the points the server returns in the
 * local database. uploadTrackFile reads the file through the content resolver, checks its
 * extension and sends it as a multipart request with text form fields. Only after a successful
 * response does it clear the station's stored points and insert the new ones. Any failure along
 * the way comes back as a failed Result rather than a thrown exception.
 */
package hr.valvidor.dalcamtrap.field.data

import android.content.Context
import android.net.Uri
import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.TrackPointEntity
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class FieldRepository(
    private val context: Context,
    private val apiClient: ApiClient,
    private val db: AppDatabase
) {
    // Resolves a relative URL against the given base; absolute http(s) URLs are returned as is.
    private fun absUrl(base: String, u: String): String {
        if (u.startsWith("http://") || u.startsWith("https://")) return u
        return if (u.startsWith("/")) "$base$u" else "$base/$u"
    }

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
        val dao = db.tracks()
        // This only runs after a successful response, so a failed upload leaves the station's
        // earlier points untouched.
        dao.deleteForStation(stationId)
        // The orderIndex is 0-based and follows the server's point order, and every point is
        // marked simplified.
        val pts = t.points.mapIndexed { idx, p ->
            TrackPointEntity(
                stationId = stationId,
                trackId = t.id,
                orderIndex = idx,
                lat = p.lat,
                lon = p.lon,
                simplified = 1
            )
        }
        db.tracks().insertAll(pts)
    }

}
