/*
 * Converts SyncPullResponse to and from JSON with the keys ok, stations and error. Reading fills
 * local variables and clears one mask bit for each key seen. If all three keys appeared, the plain
 * constructor is used. Otherwise a cached reflective constructor receives the mask, so Kotlin
 * substitutes the declared defaults for the missing fields. Writing always emits all three keys.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncPullResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SyncPullResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "stations", "error")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "ok")

    private val listOfStationPackDtoAdapter: JsonAdapter<List<StationPackDto>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, StationPackDto::class.java),
            emptySet(), "stations")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "error")

    @Volatile
    private var constructorRef: Constructor<SyncPullResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(" + "SyncPullResponse" + ")"

    override fun fromJson(reader: JsonReader): SyncPullResponse {
        // The values false and null are placeholders, and for missing keys the mask makes the
        // constructor use the declared defaults instead.
        var ok: Boolean? = false
        var stations: List<StationPackDto>? = null
        var error: String? = null
        // Bits 0x1, 0x2 and 0x4 stand for ok, stations and error, and each bit is cleared when its
        // key is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok",
                            reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    stations = listOfStationPackDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stations",
                            "stations", reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    // The error field is nullable, so an explicit JSON null is accepted and still
                    // counts as present, while a null for ok or stations throws.
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
            }
        }
        reader.endObject()
        // For example, {"ok":true} clears only bit 0x1, so the reflective branch runs, stations
        // becomes an empty list and error stays null.
        if (mask0 == 0x00000007.inv()) {
            return SyncPullResponse(
                ok = ok!!,
                stations = stations as List<StationPackDto>,
                error = error
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            if (localConstructor == null) {
                localConstructor = SyncPullResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                        List::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // The trailing null fills the marker parameter of the synthetic default-argument
            // constructor.
            return localConstructor.newInstance(ok, stations, error, mask0, null)
        }
    }

    /**
     * A null value throws, so the adapter must be wrapped with nullSafe to write null.
     */
    override fun toJson(writer: JsonWriter, value: SyncPullResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value.ok)
        writer.name("stations")
        listOfStationPackDtoAdapter.toJson(writer, value.stations)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
