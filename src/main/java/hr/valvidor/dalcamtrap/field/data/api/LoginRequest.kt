/*
 * Login request body: the username and password the user typed, both required when encoded.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginRequest(
    val username: String,
    val password: String,
)
