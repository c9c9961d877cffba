package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonClass

/**
 * Wire shape for a single GPS sample of a [TrackDto].
 */
@JsonClass(generateAdapter = true)
data class TrackPointDto(
    val lon: Double,
    val lat: Double,
    val ele: Double? = null,
    val time: String? = null,
)
