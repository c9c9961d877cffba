/*
 * Describes a track returned by the API. Only id is required, and a missing is_primary defaults to
 * true.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackDto(
    val id: Int,
    val name: String = "",
    val notes: String = "",
    @Json(name = "is_primary") val isPrimary: Boolean = true,
    @Json(name = "point_count") val pointCount: Int = 0,
    val points: List<TrackPointDto> = emptyList(),
)
