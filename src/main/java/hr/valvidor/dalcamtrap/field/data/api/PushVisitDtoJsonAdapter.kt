/*
 * Converts PushVisitDto to and from a JSON object with snake_case keys using Moshi. Reading
 * matches each key by index against a fixed options table and keeps each value in a local. It also
 * records, in a bit mask, which defaulted constructor parameters arrived. When all of them arrived
 * it calls the constructor directly; otherwise it reflectively calls the defaults constructor with
 * the mask so the class supplies the rest. Writing always emits all five keys in a fixed order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PushVisitDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PushVisitDto>() {
    /**
     * selectName returns the index of the matching key in this list, so the when branches in
     * fromJson depend on this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "client_id",
        "trap_station_id",
        "visit_date",
        "visit_time",
        "notes",
    )

    /**
     * Shared by client_id and visit_time, the two keys whose values may be JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(
        String::class.java,
        emptySet(),
        "clientId",
    )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(
        Int::class.javaPrimitiveType!!,
        emptySet(),
        "trapStationId",
    )

    /**
     * Shared by visit_date and notes; a JSON null for either makes fromJson throw instead of
     * storing null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "visitDate",
    )

    /**
     * Cached after the first reflective lookup so later partial reads skip getDeclaredConstructor;
     * volatile makes a stored value visible across threads.
     */
    @Volatile
    private var constructorRef: Constructor<PushVisitDto>? = null

    /**
     * Capacity 34 matches the length of "GeneratedJsonAdapter(PushVisitDto)".
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("PushVisitDto").append(')')
    }

    override fun fromJson(reader: JsonReader): PushVisitDto {
        var clientId: String? = null
        var trapStationId: Int? = null
        var visitDate: String? = null
        var visitTime: String? = null
        var notes: String? = null
        // All bits start set, and each one is cleared when its defaulted parameter is read: bit 0
        // for client_id, bit 3 for visit_time, bit 4 for notes.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    clientId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                // A present but null trap_station_id fails here, while an absent one fails after
                // endObject as a missing property.
                1 -> trapStationId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trapStationId", "trap_station_id",
                        reader)
                2 -> visitDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("visitDate", "visit_date",
                        reader)
                3 -> {
                    visitTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    notes = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notes", "notes", reader)
                    mask0 = mask0 and 16.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be skipped too, or the next selectName would read it as a
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffe6 is -1 with bits 0, 3 and 4 cleared, so this holds only when all three
        // defaulted keys were read. For example, input without notes leaves the mask at 0xfffffff6
        // and takes the reflective path.
        if (mask0 == 0xffffffe6.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return PushVisitDto(
                clientId = clientId,
                trapStationId = trapStationId ?: throw Util.missingProperty("trapStationId", "trap_station_id", reader),
                visitDate = visitDate ?: throw Util.missingProperty("visitDate", "visit_date", reader),
                visitTime = visitTime,
                notes = notes as String
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                    PushVisitDto::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // The mask tells the defaults constructor which arguments to replace with declared
            // defaults, and the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                clientId,
                trapStationId ?: throw Util.missingProperty("trapStationId", "trap_station_id", reader),
                visitDate ?: throw Util.missingProperty("visitDate", "visit_date", reader),
                visitTime,
                notes,
                mask0,
                null
            )
        }
    }

    /**
     * Rejects a null value outright; callers needing null support must wrap the adapter with
     * nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: PushVisitDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("client_id")
        nullableStringAdapter.toJson(writer, value_.clientId)
        writer.name("trap_station_id")
        intAdapter.toJson(writer, value_.trapStationId)
        writer.name("visit_date")
        stringAdapter.toJson(writer, value_.visitDate)
        writer.name("visit_time")
        nullableStringAdapter.toJson(writer, value_.visitTime)
        writer.name("notes")
        stringAdapter.toJson(writer, value_.notes)
        writer.endObject()
    }
}
