/*
 * Converts SyncPushResponse to and from JSON with the keys ok, errors, created_stations,
 * created_visits and error, passing each value to an adapter built once per instance. fromJson
 * clears one mask bit for each key it sees. When all five keys are present it calls the plain
 * constructor. Otherwise it uses a cached reflective constructor that applies the class defaults
 * wherever a bit is still set. toJson writes all five keys in a fixed order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncPushResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SyncPushResponse>() {
    /**
     * Indices 0 to 4 line up with the when branches in fromJson and with mask bits 0 to 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok",
        "errors",
        "created_stations",
        "created_visits",
        "error")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "ok")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "errors")

    /**
     * One adapter serves both created_stations and created_visits because both hold lists of
     * IdMapDto.
     */
    private val listOfIdMapDtoAdapter: JsonAdapter<List<IdMapDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, IdMapDto::class.java),
            emptySet(), "createdStations")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "error")

    @Volatile
    private var constructorRef: Constructor<SyncPushResponse>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("SyncPushResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): SyncPushResponse {
        // ok starts as false rather than null, so the reflective call always passes a value that a
        // primitive boolean parameter accepts. The mask bit still decides whether the default is
        // used.
        var ok: Boolean? = false
        var errors: List<String>? = null
        var createdStations: List<IdMapDto>? = null
        var createdVisits: List<IdMapDto>? = null
        var error: String? = null
        // Bits 0 to 4 stand for ok, errors, created_stations, created_visits and error. Each is
        // cleared when its key is read.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unrecognised keys are skipped, so the server can add fields without breaking
                    // this reader.
                    reader.skipName(); reader.skipValue()
                }
                0 -> {
                    ok = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    errors = listOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("errors", "errors", reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    createdStations = listOfIdMapDtoAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("createdStations", "created_stations", reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    createdVisits = listOfIdMapDtoAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("createdVisits", "created_visits", reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    // Unlike the other keys, error accepts an explicit null. Reading one still
                    // clears bit 4 because null counts as a supplied value.
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
                else -> {}
            }
        }
        reader.endObject()

        // All five bits cleared gives 0xFFFFFFE0. Example: a body with only ok and error leaves
        // the mask at 0xFFFFFFEE, so bits 1 to 3 stay set and the three lists fall back to their
        // empty-list defaults on the reflective path.
        if (mask0 == 0xFFFFFFE0.toInt()) {
            return SyncPushResponse(
                ok = ok!!,
                errors = errors!!,
                createdStations = createdStations!!,
                createdVisits = createdVisits!!,
                error = error
            )
        }

        // The lookup runs only once per adapter; afterwards the cached constructor is reused.
        val localConstructor: Constructor<SyncPushResponse> = constructorRef ?:
        SyncPushResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
            List::class.java, List::class.java, List::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { constructorRef = it }
        // errors and the created lists may still be null here, which is allowed because their set
        // mask bits make the constructor ignore those arguments.
        return localConstructor.newInstance(
            ok, errors, createdStations, createdVisits, error, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: SyncPushResponse?) {
        if (value_ == null) throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("errors")
        listOfStringAdapter.toJson(writer, value_.errors)
        writer.name("created_stations")
        listOfIdMapDtoAdapter.toJson(writer, value_.createdStations)
        writer.name("created_visits")
        listOfIdMapDtoAdapter.toJson(writer, value_.createdVisits)
        writer.name("error")
        // A null error is passed to the writer, and the writer's serializeNulls setting decides
        // whether the key appears in the output.
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
