/*
 * Request body that asks the server for a project's stations, and it sends 3 recent visits unless
 * the caller gives another number.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncPullRequest(
    @Json(name = "project_id")
    val projectId: Int,
    @Json(name = "station_ids")
    val stationIds: List<Int>,
    @Json(name = "recent_visits")
    val recentVisits: Int = 3
)
