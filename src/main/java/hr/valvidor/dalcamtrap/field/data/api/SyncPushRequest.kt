/*
 * Upload body for a push, where projectId is required and stations and visits default to empty
 * lists.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncPushRequest(
    @Json(name = "project_id")
    val projectId: Int,
    val stations: List<PushStationDto> = emptyList(),
    val visits: List<PushVisitDto> = emptyList()
)
