package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Response carrying a flat list of stations for a project. */
@JsonClass(generateAdapter = true)
data class StationListResponse(
    val ok: Boolean = false,
    @Json(name = "project_id") val projectId: Int? = null,
    val stations: List<StationListItemDto> = emptyList(),
    val error: String? = null,
)
