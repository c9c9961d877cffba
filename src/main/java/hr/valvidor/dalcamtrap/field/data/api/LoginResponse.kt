package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonClass

/**
 * The login response: the auth token plus the user's projects.
 * Projects defaults to an empty list rather than failing deserialization on
 * a response that omits the key, so `projects` is a list the caller must
 * handle being empty.
 */
@JsonClass(generateAdapter = true)
data class LoginResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val error: String? = null,
    val projects: List<ProjectDto> = emptyList(),
)
