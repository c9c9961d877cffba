/*
 * Carries one station with its photos, track and recent visits for JSON exchange through Moshi;
 * @Json maps snake_case keys to these properties.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id and code lack defaults, so a payload missing any other key still builds an object.
 */
@JsonClass(generateAdapter = true)
data class StationPackDto(
    val id: Int,
    val code: String,
    val name: String = "",
    val notes: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    @Json(name = "last_visit_date") val lastVisitDate: String? = null,
    @Json(name = "is_active") val isActive: Boolean = true,
    @Json(name = "map_color") val mapColor: String = "",
    @Json(name = "map_color_hex") val mapColorHex: String = "",
    @Json(name = "map_color_name") val mapColorName: String = "",
    val photos: List<PhotoDto> = emptyList(),
    val track: TrackDto? = null,
    @Json(name = "recent_visits") val recentVisits: List<VisitDto> = emptyList(),
)
