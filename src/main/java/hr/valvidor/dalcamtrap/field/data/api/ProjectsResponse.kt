/*
 * A success flag, a list of ProjectDto and optional error text, each with a default value.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProjectsResponse(
    val ok: Boolean = false,
    val projects: List<ProjectDto> = emptyList(),
    val error: String? = null
)
