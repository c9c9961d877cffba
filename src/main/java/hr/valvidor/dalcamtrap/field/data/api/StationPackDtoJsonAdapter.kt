/*
 * Converts StationPackDto to and from JSON with Moshi under the wire names given by @Json.
 * fromJson gathers each field into a local and records in a bitmask which defaulted fields were
 * seen. It then calls the primary constructor if all were present, and otherwise the Kotlin
 * defaults constructor through cached reflection. toJson writes every field back under the same
 * keys. The options list, the when branches, the mask bits and the reflective signature must all
 * follow the data class's parameter order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

/**
 * Every nested adapter is resolved once from the given Moshi and reused for every call.
 */
class StationPackDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<StationPackDto>() {
    /**
     * Volatile so that a constructor one thread has looked up and cached is visible to the others.
     */
    @Volatile
    private var constructorRef: Constructor<StationPackDto>? = null

    /**
     * selectName returns a key's index in this list, or -1 for an unknown key, so this order fixes
     * the numbers the when branches match: "id" is 0 and "recent_visits" is 13.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "id",
            "code",
            "name",
            "notes",
            "latitude",
            "longitude",
            "last_visit_date",
            "is_active",
            "map_color",
            "map_color_hex",
            "map_color_name",
            "photos",
            "track",
            "recent_visits",
        )

    /**
     * Int::class.java is the primitive int type; the last argument only labels Moshi's lookup
     * errors.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.java,
            emptySet(),
            "id",
        )

    /**
     * One String adapter serves code, name, notes and the three map colour fields, despite the
     * "code" label; their nulls are rejected in fromJson by the `?: throw`, not here.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "code",
        )

    /**
     * javaObjectType selects boxed Double, so JSON null can come back as null for latitude and
     * longitude.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(
            Double::class.javaObjectType,
            emptySet(),
            "latitude",
        )

    /**
     * Same String type as stringAdapter, but here null results are kept, so lastVisitDate may be
     * null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "lastVisitDate",
        )

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.java,
            emptySet(),
            "isActive",
        )

    /**
     * newParameterizedType builds List<PhotoDto>, so each element is read by the PhotoDto adapter.
     */
    private val listOfPhotoDtoAdapter: JsonAdapter<List<PhotoDto>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                PhotoDto::class.java,
            ),
            emptySet(),
            "photos",
        )

    private val nullableTrackDtoAdapter: JsonAdapter<TrackDto?> =
        moshi.adapter(
            TrackDto::class.java,
            emptySet(),
            "track",
        )

    private val listOfVisitDtoAdapter: JsonAdapter<List<VisitDto>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                VisitDto::class.java,
            ),
            emptySet(),
            "recentVisits",
        )

    /**
     * Keys may come in any order, a repeated key keeps its last value, and unknown keys are
     * skipped. A missing id or code throws missingProperty, and an explicit null for a non-null
     * field throws unexpectedNull.
     */
    override fun fromJson(reader: JsonReader): StationPackDto =
        reader.run {
            // Null here means "not read yet"; the declared defaults are applied later by the
            // constructor.
            var id: Int? = null
            var code: String? = null
            var name: String? = null
            var notes: String? = null
            var latitude: Double? = null
            var longitude: Double? = null
            var lastVisitDate: String? = null
            // Starts as false, not null, because the reflective path passes it to a primitive
            // boolean parameter, which cannot take null. If the key is absent, bit 7 stays set and
            // the constructor uses the default true instead.
            var isActive: Boolean? = false
            var mapColor: String? = null
            var mapColorHex: String? = null
            var mapColorName: String? = null
            var photos: List<PhotoDto>? = null
            var track: TrackDto? = null
            var recentVisits: List<VisitDto>? = null
            // All bits start set; reading a defaulted field clears its bit, from bit 2 (name) to
            // bit 13 (recent_visits). Bits 0 and 1 stand for id and code, which have no defaults,
            // and are never cleared.
            var mask0 = -1
            reader.beginObject()
            while (hasNext()) {
                when (selectName(options)) {
                    0 ->
                        id =
                            intAdapter.fromJson(reader) ?: throw unexpectedNull(
                                "id",
                                "id",
                                reader,
                            )
                    1 ->
                        code =
                            stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                                "code",
                                "code",
                                reader,
                            )
                    2 -> {
                        name =
                            stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                                "name",
                                "name",
                                reader,
                            )
                        mask0 = mask0 and 0x00000004.inv()
                    }
                    3 -> {
                        notes =
                            stringAdapter.fromJson(
                                reader,
                            ) ?: throw unexpectedNull(
                                "notes",
                                "notes",
                                reader,
                            )
                        mask0 = mask0 and 0x00000008.inv()
                    }
                    4 -> {
                        // An explicit JSON null still clears the bit, so it counts as given.
                        latitude = nullableDoubleAdapter.fromJson(reader)
                        mask0 = mask0 and 0x00000010.inv()
                    }
                    5 -> {
                        longitude = nullableDoubleAdapter.fromJson(reader)
                        mask0 = mask0 and 0x00000020.inv()
                    }
                    6 -> {
                        lastVisitDate = nullableStringAdapter.fromJson(reader)
                        mask0 = mask0 and 0x00000040.inv()
                    }
                    7 -> {
                        isActive =
                            booleanAdapter.fromJson(
                                reader,
                            ) ?: throw unexpectedNull("isActive", "is_active", reader)
                        mask0 = mask0 and 0x00000080.inv()
                    }
                    8 -> {
                        mapColor =
                            stringAdapter.fromJson(
                                reader,
                            ) ?: throw unexpectedNull("mapColor", "map_color", reader)
                        mask0 = mask0 and 0x00000100.inv()
                    }
                    9 -> {
                        mapColorHex =
                            stringAdapter.fromJson(
                                reader,
                            ) ?: throw unexpectedNull(
                                "mapColorHex",
                                "map_color_hex",
                                reader,
                            )
                        mask0 = mask0 and 0x00000200.inv()
                    }
                    10 -> {
                        mapColorName =
                            stringAdapter.fromJson(
                                reader,
                            ) ?: throw unexpectedNull(
                                "mapColorName",
                                "map_color_name",
                                reader,
                            )
                        mask0 = mask0 and 0x00000400.inv()
                    }
                    11 -> {
                        photos =
                            listOfPhotoDtoAdapter.fromJson(
                                reader,
                            ) ?: throw unexpectedNull("photos", "photos", reader)
                        mask0 = mask0 and 0x00000800.inv()
                    }
                    12 -> {
                        track = nullableTrackDtoAdapter.fromJson(reader)
                        mask0 = mask0 and 0x00001000.inv()
                    }
                    13 -> {
                        recentVisits =
                            listOfVisitDtoAdapter.fromJson(
                                reader,
                            ) ?: throw unexpectedNull(
                                "recentVisits",
                                "recent_visits",
                                reader,
                            )
                        mask0 = mask0 and 0x00002000.inv()
                    }
                    -1 -> {
                        // Unknown name, skip it.
                        skipName()
                        skipValue()
                    }
                }
            }
            endObject()
            // 0xffffc003 is -1 with bits 2 to 13 cleared, so this holds only when all twelve
            // defaulted fields were read. For example, reading only id, code and is_active leaves
            // 0xffffff7f, which takes the else branch.
            if (mask0 == 0xffffc003.toInt()) {
                // All parameters with defaults are set, invoke the constructor directly
                return StationPackDto(
                    id = id ?: throw missingProperty("id", "id", reader),
                    code = code ?: throw missingProperty("code", "code", reader),
                    name = name!!,
                    notes = notes!!,
                    latitude = latitude,
                    longitude = longitude,
                    lastVisitDate = lastVisitDate,
                    isActive = isActive!!,
                    mapColor = mapColor!!,
                    mapColorHex = mapColorHex!!,
                    mapColorName = mapColorName!!,
                    photos = photos!!,
                    track = track,
                    recentVisits = recentVisits!!,
                )
            } else {
                // Reflectively invoke the synthetic defaults constructor while caching the
                // constructor object, passing the non-null mandatory values preemptively.
                var localConstructor:
                    Constructor<
                        StationPackDto,
                    >? = this@StationPackDtoJsonAdapter.constructorRef
                // Runs on the first read that lacks a defaulted key. The signature is the fourteen
                // class parameters, then the Int mask, then the DefaultConstructorMarker, in that
                // order.
                if (localConstructor == null) {
                    localConstructor =
                        StationPackDto::class.java.getDeclaredConstructor(
                            Int::class.javaPrimitiveType, // id: Int
                            String::class.java, // code: String
                            String::class.java, // name: String
                            String::class.java, // notes: String
                            Double::class.javaObjectType, // latitude: Double?
                            Double::class.javaObjectType, // longitude: Double?
                            String::class.java, // lastVisitDate: String?
                            Boolean::class.javaPrimitiveType, // isActive: Boolean
                            String::class.java, // mapColor: String
                            String::class.java, // mapColorHex: String
                            String::class.java, // mapColorName: String
                            List::class.java, // photos: List<PhotoDto>
                            TrackDto::class.java, // track: TrackDto?
                            List::class.java, // recentVisits: List<VisitDto>
                            Int::class.javaPrimitiveType, // seq1: Int
                            Util.DEFAULT_CONSTRUCTOR_MARKER, // @DefaultConstructorMarker
                        ).also { this@StationPackDtoJsonAdapter.constructorRef = it }
                }
                // Each set bit in mask0 makes the constructor ignore the passed value and use the
                // declared default, so a null name becomes "" and a null list becomes emptyList().
                // The marker slot is passed as null.
                return localConstructor.newInstance(
                    id ?: throw missingProperty("id", "id", reader),
                    code ?: throw missingProperty("code", "code", reader),
                    name,
                    notes,
                    latitude,
                    longitude,
                    lastVisitDate,
                    isActive,
                    mapColor,
                    mapColorHex,
                    mapColorName,
                    photos,
                    track,
                    recentVisits,
                    mask0,
                    null,
                )
            }
        }

    /**
     * Writes all fourteen keys, so reading the output back with fromJson takes the direct
     * constructor path.
     */
    override fun toJson(
        writer: JsonWriter,
        value_: StationPackDto?,
    ) {
        // Null is refused rather than written as JSON null; wrapping with nullSafe() allows it.
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("notes")
        stringAdapter.toJson(writer, value_.notes)
        writer.name("latitude")
        // A null latitude is written through nullValue, so whether its key appears depends on the
        // writer's serializeNulls setting.
        nullableDoubleAdapter.toJson(writer, value_.latitude)
        writer.name("longitude")
        nullableDoubleAdapter.toJson(writer, value_.longitude)
        writer.name("last_visit_date")
        nullableStringAdapter.toJson(writer, value_.lastVisitDate)
        writer.name("is_active")
        booleanAdapter.toJson(writer, value_.isActive)
        writer.name("map_color")
        stringAdapter.toJson(writer, value_.mapColor)
        writer.name("map_color_hex")
        stringAdapter.toJson(writer, value_.mapColorHex)
        writer.name("map_color_name")
        stringAdapter.toJson(writer, value_.mapColorName)
        writer.name("photos")
        listOfPhotoDtoAdapter.toJson(writer, value_.photos)
        writer.name("track")
        nullableTrackDtoAdapter.toJson(writer, value_.track)
        writer.name("recent_visits")
        listOfVisitDtoAdapter.toJson(writer, value_.recentVisits)
        writer.endObject()
    }

    /**
     * "GeneratedJsonAdapter(StationPackDto)" has exactly 36 characters, so the builder never
     * grows.
     */
    override fun toString(): String =
        buildString(36) {
            append("GeneratedJsonAdapter(").append("StationPackDto").append(')')
        }
}
