package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonClass

/** Plain success/failure response carrying only `ok` and an optional `error`. */
@JsonClass(generateAdapter = true)
data class OkResponse(
    val ok: Boolean = false,
    val error: String? = null,
)
