/*
 * Converts a response object to StationListResponse and back, reading the stations array through a
 * List adapter obtained from Moshi. fromJson records each key it sees in mask0. It builds the
 * object directly when all four keys appear, and otherwise through a cached reflective constructor
 * that applies the declared defaults.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class StationListResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<StationListResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "project_id", "stations", "error")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "ok")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "projectId")

    /**
     * Types.newParameterizedType builds List<StationListItemDto>, so Moshi returns an adapter that
     * reads the JSON array element by element.
     */
    private val listOfStationListItemDtoAdapter: JsonAdapter<List<StationListItemDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, StationListItemDto::class.java), emptySet(),
            "stations")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "error")

    @Volatile
    private var constructorRef: Constructor<StationListResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(" + "StationListResponse" + ")"

    override fun fromJson(reader: JsonReader): StationListResponse {
        // ok starts as false because its constructor parameter is a primitive boolean. If the key
        // is absent, bit 0 stays set and the declared default is used instead.
        var ok: Boolean? = false
        var projectId: Int? = null
        var stations: List<StationListItemDto>? = null
        var error: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and -2
                }
                1 -> {
                    projectId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and -3
                }
                2 -> {
                    // An explicit null for stations throws, while a missing key leaves bit 2 set
                    // so the list falls back to emptyList().
                    stations = listOfStationListItemDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stations",
                        "stations", reader)
                    mask0 = mask0 and -5
                }
                3 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -9
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // -16 is ~15, so bits 0 to 3 cleared means all four keys were read. For example,
        // {"ok":true} gives mask0 = -2, which takes the reflective path, where projectId, stations
        // and error get null, emptyList() and null.
        if (mask0 == -16) {
            return StationListResponse(ok = ok!!,
                projectId = projectId,
                stations = stations!!,
                error = error
            )
        } else {
            // The looked-up signature is the four property types followed by an Int mask and the
            // marker type. A null stations argument is replaced by the default because its bit is
            // still set.
            val localConstructor: Constructor<StationListResponse> = this.constructorRef ?: StationListResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                Int::class.javaObjectType, List::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            return localConstructor.newInstance(ok,
                projectId,
                stations,
                error,
                mask0,
                null)
        }
    }

    /**
     * projectId and error go through nullable adapters, so null properties are passed to the
     * writer as nulls, while a null response object throws.
     */
    override fun toJson(writer: JsonWriter, value_: StationListResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("project_id")
        nullableIntAdapter.toJson(writer, value_.projectId)
        writer.name("stations")
        listOfStationListItemDtoAdapter.toJson(writer, value_.stations)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
