package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonClass

/**
 * Response to a track upload.
 */
@JsonClass(generateAdapter = true)
data class TrackUploadResponse(
    val ok: Boolean = false,
    val track: TrackDto? = null,
    val error: String? = null,
)
