/*
 * Upload result holding a success flag, an optional photo and optional error text.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhotoUploadResponse(
    val ok: Boolean = false,
    val photo: PhotoDto? = null,
    val error: String? = null
)
