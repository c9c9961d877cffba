/*
 * Describes one station entry in a list response, parsed by a Moshi-generated adapter. Only id and
 * code must appear in the JSON; absent keys take the listed defaults, and @Json maps snake_case
 * keys to properties.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StationListItemDto(
    val id: Int,
    val code: String,
    val name: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    @Json(name = "is_active") val isActive: Boolean = true,
    @Json(name = "last_visit_date") val lastVisitDate: String? = null,
    val notes: String = "",
    @Json(name = "map_color") val mapColor: String = "",
    @Json(name = "map_color_hex") val mapColorHex: String = "",
    @Json(name = "map_color_name") val mapColorName: String = "",
    @Json(name = "has_track") val hasTrack: Boolean = false,
    @Json(name = "photo_count") val photoCount: Int = 0,
)
