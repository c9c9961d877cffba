package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One entry of an id map returned by the backend. Only `id` is required;
 * client_id / trap_station_id / code are nullable and default to null when
 * the entry omits them.
 */
@JsonClass(generateAdapter = true)
data class IdMapDto(
    val id: Int,
    @Json(name = "client_id") val clientId: String? = null,
    @Json(name = "trap_station_id") val trapStationId: Int? = null,
    val code: String? = null,
)
