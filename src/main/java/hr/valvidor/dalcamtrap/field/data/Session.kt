/*
 * Login and project snapshot; empty or null fields mean unset.
 */
package hr.valvidor.dalcamtrap.field.data

data class Session(
    val baseUrl: String = "",
    val username: String = "",
    val token: String = "",
    val projectId: Int? = null,
    val projectName: String = "",
)
