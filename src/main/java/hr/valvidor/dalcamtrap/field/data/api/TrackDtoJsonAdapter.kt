/*
 * Reads and writes the JSON form of a TrackDto with Moshi, mapping snake_case keys such as
 * is_primary and point_count onto the Kotlin properties. fromJson scans the object once, storing
 * each recognised value in a local and clearing one bit of a mask for every property that has a
 * default. When every such property was present, it calls the normal constructor. Otherwise it
 * calls, through reflection, a constructor that takes the mask, so TrackDto's defaults fill the
 * absent ones. toJson writes all six keys in a fixed order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TrackDtoJsonAdapter(moshi: Moshi) : JsonAdapter<TrackDto>() {
    /**
     * The position of each key here is the index that selectName returns, so the branches in
     * fromJson must follow this order.
     */
    private val options = JsonReader.Options.of(
        "id", "name", "notes", "is_primary", "point_count", "points",
    )
    /**
     * id and point_count share this adapter, and name and notes share stringAdapter below.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isPrimary")
    private val listOfTrackPointDtoAdapter: JsonAdapter<List<TrackPointDto>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, TrackPointDto::class.java),
        emptySet(),
        "points",
    )

    @Volatile
    private var constructorRef: Constructor<TrackDto>? = null

    override fun toString(): String =
        "GeneratedJsonAdapter(${TrackDto::class.java.simpleName})"

    override fun fromJson(reader: JsonReader): TrackDto {
        var id: Int? = null
        var name: String? = null
        var notes: String? = null
        // These starting values are only placeholders: if the key is absent, its mask bit stays
        // set and the constructor replaces the value with TrackDto's default.
        var isPrimary: Boolean? = false
        var pointCount: Int? = 0
        var points: List<TrackPointDto>? = null
        // A cleared bit marks a defaulted property that was present in the JSON.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // id has no default, so it clears no mask bit (bit 0 stays set) and is only
                // checked for absence after the loop.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                    // Bit n stands for constructor parameter n, so name (parameter 1) uses 0x2 and
                    // points (parameter 5) uses 0x20.
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    notes = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notes", "notes", reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    isPrimary = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isPrimary", "is_primary", reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    pointCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pointCount", "point_count", reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    points = listOfTrackPointDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("points", "points", reader)
                    mask0 = mask0 and 0x20.inv()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // Starting from -1 and clearing bits 0x2 through 0x20 (together 0x3E) leaves -63, so any
        // other value means at least one defaulted key was missing.
        if (mask0 == -63) {
            // Every defaulted property was present.
            return TrackDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name as String,
                notes = notes as String,
                isPrimary = isPrimary as Boolean,
                pointCount = pointCount as Int,
                points = points as List<TrackPointDto>,
            )
        }
        // Some properties were absent: the synthetic constructor applies TrackDto's own defaults for them.
        val localConstructor: Constructor<TrackDto> = this.constructorRef
            ?: TrackDto::class.java.getDeclaredConstructor(
                Int::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.java,
                Int::class.java,
                List::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // Example: if only notes is missing, the mask is -1 with 0x3A cleared, which is -59; bit
        // 0x4 stays set, so the notes argument is ignored and the default is used. The trailing
        // null fills the marker parameter, and a missing id still throws before the call.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            name,
            notes,
            isPrimary,
            pointCount,
            points,
            mask0,
            null,
        )
    }

    /**
     * A null value is rejected rather than written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: TrackDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written on each call, whether or not it matches TrackDto's default.
        writer.beginObject()
        writer.name("id"); intAdapter.toJson(writer, value_.id)
        writer.name("name"); stringAdapter.toJson(writer, value_.name)
        writer.name("notes"); stringAdapter.toJson(writer, value_.notes)
        writer.name("is_primary"); booleanAdapter.toJson(writer, value_.isPrimary)
        writer.name("point_count"); intAdapter.toJson(writer, value_.pointCount)
        writer.name("points"); listOfTrackPointDtoAdapter.toJson(writer, value_.points)
        writer.endObject()
    }
}
