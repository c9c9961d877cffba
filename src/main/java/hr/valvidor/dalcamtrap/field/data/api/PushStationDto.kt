/*
 * Holds one station's data for JSON. Every field is optional and defaults to null, and two
 * properties map to snake_case keys.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PushStationDto(
    @Json(name = "client_id") val clientId: String? = null,
    val id: Int? = null,
    val code: String? = null,
    val name: String? = null,
    val notes: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @Json(name = "last_visit_date") val lastVisitDate: String? = null,
    val altitude: Int? = null,
)
