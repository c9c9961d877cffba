/*
 * Pending-photo record for JSON with required station_id, local_photo_id and file_path; caption
 * defaults to empty and mime to image/jpeg.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PendingPhotoDto(
    @Json(name = "station_id")     val stationId: Int,
    @Json(name = "local_photo_id") val localPhotoId: Int,
    @Json(name = "file_path")      val filePath: String,
    val caption: String = "",
    val mime: String = "image/jpeg",
)
