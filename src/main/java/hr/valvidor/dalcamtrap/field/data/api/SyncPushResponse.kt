/*
 * Holds the server's reply to a sync push. Every property has a default, so a partial or empty
 * JSON object still parses.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncPushResponse(
    val ok: Boolean = false,
    val errors: List<String> = emptyList(),
    @Json(name = "created_stations") val createdStations: List<IdMapDto> = emptyList(),
    @Json(name = "created_visits") val createdVisits: List<IdMapDto> = emptyList(),
    val error: String? = null,
)
