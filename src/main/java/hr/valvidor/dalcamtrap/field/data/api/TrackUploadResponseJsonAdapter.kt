/*
 * Parses and writes the server's reply to a track upload: an ok flag, an optional nested track
 * decoded by the TrackDto adapter, and an optional error message. Because the locals start at the
 * same values as the data class defaults, absent keys need no mask and the constructor is called
 * directly.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TrackUploadResponseJsonAdapter(moshi: Moshi) : JsonAdapter<TrackUploadResponse>() {
    private val options = JsonReader.Options.of("ok", "track", "error")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "ok")
    private val nullableTrackDtoAdapter: JsonAdapter<TrackDto> =
        moshi.adapter(TrackDto::class.java, emptySet(), "track")
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "error")

    override fun toString(): String =
        "GeneratedJsonAdapter(${TrackUploadResponse::class.java.simpleName})"

    override fun fromJson(reader: JsonReader): TrackUploadResponse {
        // Starting at false means an absent ok key yields false, the same value as the property's
        // default.
        var ok: Boolean? = false
        var track: TrackDto? = null
        var error: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                // Whatever the TrackDto adapter returns is kept as it is, including null.
                1 -> track = nullableTrackDtoAdapter.fromJson(reader)
                2 -> error = nullableStringAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // ok is never null at this point, because an explicit null throws inside the loop, so the
        // elvis is only there to satisfy the type.
        return TrackUploadResponse(
            ok = ok ?: false,
            track = track,
            error = error,
        )
    }

    override fun toJson(writer: JsonWriter, value_: TrackUploadResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // ok, track and error are always written in this order.
        writer.name("ok"); booleanAdapter.toJson(writer, value_.ok)
        writer.name("track"); nullableTrackDtoAdapter.toJson(writer, value_.track)
        writer.name("error"); nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
