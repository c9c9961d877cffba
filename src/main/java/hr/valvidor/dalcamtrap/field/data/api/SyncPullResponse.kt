/*
 * Server reply to a pull, where every field has a default so a sparse body still parses.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncPullResponse(
    val ok: Boolean = false,
    val stations: List<StationPackDto> = emptyList(),
    val error: String? = null
)
