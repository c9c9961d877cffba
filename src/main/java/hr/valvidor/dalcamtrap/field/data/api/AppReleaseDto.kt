/*
 * Describes the JSON of one app release; every field except id falls back to an empty string or
 * zero when it is absent.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppReleaseDto(
    val id: Int,
    @Json(name = "version_name") val versionName: String = "",
    @Json(name = "version_code") val versionCode: Int = 0,
    val notes: String = "",
    @Json(name = "download_url") val downloadUrl: String = "",
)
