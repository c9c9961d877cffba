/*
 * Holds the server's reply to an update check; a body with none of these keys still parses, giving
 * ok = false and no release.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppUpdateResponse(
    val ok: Boolean = false,
    @Json(name = "update_available") val updateAvailable: Boolean = false,
    val latest: AppReleaseDto? = null,
    val error: String? = null,
)
