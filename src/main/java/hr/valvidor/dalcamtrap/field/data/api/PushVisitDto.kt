/*
 * Holds one visit for JSON. trapStationId and visitDate are required, notes defaults to an empty
 * string, and the other fields default to null.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PushVisitDto(
    @Json(name = "client_id") val clientId: String? = null,
    @Json(name = "trap_station_id") val trapStationId: Int,
    @Json(name = "visit_date") val visitDate: String,
    @Json(name = "visit_time") val visitTime: String? = null,
    val notes: String = ""
)
