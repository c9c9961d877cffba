/*
 * Photo record read from JSON in which only id is required; the others default to empty strings,
 * and taken_at to null.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhotoDto(
    val id: Int,
    val caption: String = "",
    @Json(name = "taken_at") val takenAt: String? = null,
    val url: String = "",
    @Json(name = "original_url") val originalUrl: String = "",
)
