/*
 * One visit in JSON form: id is required, notes and owner default to empty, interval_end and
 * uploaded_at to null.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VisitDto(
    val id: Int,
    val notes: String = "",
    val owner: String = "",
    @Json(name = "interval_end") val intervalEnd: String? = null,
    @Json(name = "uploaded_at") val uploadedAt: String? = null,
)
