/*
 * Converts JSON objects to StationListItemDto and back using Moshi. fromJson reads keys in any
 * order, hands each value to a per-type adapter, and clears a bit in mask0 for every property that
 * has a default. After the object closes, the mask picks one of two paths: the primary constructor
 * when every such key was seen, or else a defaults constructor found by reflection and cached in
 * constructorRef. toJson writes every property under its snake_case key in a fixed order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class StationListItemDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<StationListItemDto>() {
    /**
     * selectName returns a position in this list, so the when branches in fromJson depend on this
     * order. Here index n also matches the mask0 bit and the constructor parameter position of the
     * same property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id",
        "code",
        "name",
        "latitude",
        "longitude",
        "is_active",
        "last_visit_date",
        "notes",
        "map_color",
        "map_color_hex",
        "map_color_name",
        "has_track",
        "photo_count")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "code")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "latitude")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isActive")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "lastVisitDate")

    @Volatile
    private var constructorRef: Constructor<StationListItemDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(" + "StationListItemDto" + ")"

    override fun fromJson(reader: JsonReader): StationListItemDto {
        // isActive, hasTrack and photoCount start as false or 0 because their constructor
        // parameters are primitives. When the key is absent a non-null value must still be passed,
        // and the set mask bit makes the constructor ignore it.
        var id: Int? = null
        var code: String? = null
        var name: String? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var isActive: Boolean? = false
        var lastVisitDate: String? = null
        var notes: String? = null
        var mapColor: String? = null
        var mapColorHex: String? = null
        var mapColorName: String? = null
        var hasTrack: Boolean? = false
        var photoCount: Int? = 0
        // Every bit starts set, and reading the property at constructor position n clears bit n.
        // Any bit still set tells the defaults constructor to use that property's declared
        // default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys not in options are skipped together with their values, so extra fields
                    // do not fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // id and code clear no bit because they have no default. An explicit null
                    // throws here, and an absent key throws missingProperty after the loop.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
                }
                2 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                    // -5 is ~4, which clears bit 2. Each later branch clears the next bit, up to
                    // -4097 (~4096) for photoCount.
                    mask0 = mask0 and -5
                }
                3 -> {
                    // JSON null is accepted for latitude and still clears the bit, so an explicit
                    // null replaces the default.
                    latitude = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and -9
                }
                4 -> {
                    longitude = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and -17
                }
                5 -> {
                    isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive", "is_active",
                        reader)
                    mask0 = mask0 and -33
                }
                6 -> {
                    lastVisitDate = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -65
                }
                7 -> {
                    // notes, like name and the map colour keys, throws on an explicit null even
                    // though an absent key falls back to its default.
                    notes = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notes", "notes", reader)
                    mask0 = mask0 and -129
                }
                8 -> {
                    mapColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mapColor", "map_color",
                        reader)
                    mask0 = mask0 and -257
                }
                9 -> {
                    mapColorHex = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mapColorHex",
                        "map_color_hex", reader)
                    mask0 = mask0 and -513
                }
                10 -> {
                    mapColorName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mapColorName",
                        "map_color_name", reader)
                    mask0 = mask0 and -1025
                }
                11 -> {
                    hasTrack = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hasTrack", "has_track",
                        reader)
                    mask0 = mask0 and -2049
                }
                12 -> {
                    photoCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("photoCount", "photo_count",
                        reader)
                    mask0 = mask0 and -4097
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // -8189 is ~8188, meaning bits 2 to 12 (4+8+…+4096 = 8188) were all cleared. Every
        // defaulted key was present, so the !! casts below cannot fail.
        if (mask0 == -8189) {
            return StationListItemDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                code = code ?: throw Util.missingProperty("code", "code", reader),
                name = name!!,
                latitude = latitude,
                longitude = longitude,
                isActive = isActive!!,
                lastVisitDate = lastVisitDate,
                notes = notes!!,
                mapColor = mapColor!!,
                mapColorHex = mapColorHex!!,
                mapColorName = mapColorName!!,
                hasTrack = hasTrack!!,
                photoCount = photoCount!!
            )
        } else {
            val localConstructor: Constructor<StationListItemDto> = this.constructorRef ?: StationListItemDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                String::class.java, String::class.java, Double::class.javaObjectType, Double::class.javaObjectType,
                Boolean::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // For example, a body with only id, code and name leaves mask0 = -5. Bits 3 to 12 stay
            // set, so those ten properties take their declared defaults and the values passed for
            // them are ignored. The trailing null fills the marker parameter.
            return localConstructor.newInstance(id ?: throw Util.missingProperty("id", "id", reader),
                code ?: throw Util.missingProperty("code", "code", reader),
                name,
                latitude,
                longitude,
                isActive,
                lastVisitDate,
                notes,
                mapColor,
                mapColorHex,
                mapColorName,
                hasTrack,
                photoCount,
                mask0,
                null)
        }
    }

    /**
     * A null value throws instead of being written as JSON null. Keys use the same names that
     * fromJson matches, so the output can be read back.
     */
    override fun toJson(writer: JsonWriter, value_: StationListItemDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("latitude")
        nullableDoubleAdapter.toJson(writer, value_.latitude)
        writer.name("longitude")
        nullableDoubleAdapter.toJson(writer, value_.longitude)
        writer.name("is_active")
        booleanAdapter.toJson(writer, value_.isActive)
        writer.name("last_visit_date")
        nullableStringAdapter.toJson(writer, value_.lastVisitDate)
        writer.name("notes")
        stringAdapter.toJson(writer, value_.notes)
        writer.name("map_color")
        stringAdapter.toJson(writer, value_.mapColor)
        writer.name("map_color_hex")
        stringAdapter.toJson(writer, value_.mapColorHex)
        writer.name("map_color_name")
        stringAdapter.toJson(writer, value_.mapColorName)
        writer.name("has_track")
        booleanAdapter.toJson(writer, value_.hasTrack)
        writer.name("photo_count")
        intAdapter.toJson(writer, value_.photoCount)
        writer.endObject()
    }
}
