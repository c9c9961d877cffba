/*
 * Converts a single track point between JSON and TrackPointDto. lon and lat are required and
 * non-null, while ele and time may be absent or null, and keys it does not recognise are skipped.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TrackPointDtoJsonAdapter(moshi: Moshi) : JsonAdapter<TrackPointDto>() {
    private val options = JsonReader.Options.of("lon", "lat", "ele", "time")
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "lon")
    /**
     * The boxed Double type is used here so that a JSON null for ele can be read as null, unlike
     * the primitive adapter used for lon and lat.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "ele")
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "time")

    override fun toString(): String =
        "GeneratedJsonAdapter(${TrackPointDto::class.java.simpleName})"

    override fun fromJson(reader: JsonReader): TrackPointDto {
        var lon: Double? = null
        var lat: Double? = null
        var ele: Double? = null
        var time: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for lon or lat throws here; an absent key is caught only after
                // the loop ends.
                0 -> lon = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lon", "lon", reader)
                1 -> lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat", "lat", reader)
                // A null or absent ele simply stays null, which matches the property's default.
                2 -> ele = nullableDoubleAdapter.fromJson(reader)
                3 -> time = nullableStringAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // Absent lon or lat makes this throw, so no point is ever created without coordinates.
        return TrackPointDto(
            lon = lon ?: throw Util.missingProperty("lon", "lon", reader),
            lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
            ele = ele,
            time = time,
        )
    }

    override fun toJson(writer: JsonWriter, value_: TrackPointDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lon"); doubleAdapter.toJson(writer, value_.lon)
        writer.name("lat"); doubleAdapter.toJson(writer, value_.lat)
        // Whether a null ele or time appears as null or is dropped depends on the writer's
        // serializeNulls setting.
        writer.name("ele"); nullableDoubleAdapter.toJson(writer, value_.ele)
        writer.name("time"); nullableStringAdapter.toJson(writer, value_.time)
        writer.endObject()
    }
}
