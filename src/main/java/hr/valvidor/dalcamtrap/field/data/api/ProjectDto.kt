/*
 * A project's numeric id and name, both required when decoded.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProjectDto(
    val id: Int,
    val name: String
)
