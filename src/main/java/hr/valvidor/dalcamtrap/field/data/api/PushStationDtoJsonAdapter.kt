/*
 * Converts PushStationDto to and from a JSON object with nine keys, reusing one nullable adapter
 * for each value type: String, Int and Double. fromJson accepts the keys in any order, skips
 * unknown ones and records in a bitmask which keys appeared. Every property is nullable, so a JSON
 * null is stored as null rather than rejected. toJson always writes all nine keys in a fixed
 * order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "DEPRECATION")
public class PushStationDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PushStationDto>() {
    /**
     * Index n in this list is the selectName result handled by fromJson, and bit n of mask0
     * belongs to that key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("client_id", "id", "code", "name", "notes",
            "latitude", "longitude", "last_visit_date", "altitude")

    /**
     * This one instance serves all five string properties: clientId, code, name, notes and
     * lastVisitDate.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "clientId")

    /**
     * Serves both id and altitude.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "id")

    /**
     * Serves both latitude and longitude.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "latitude")

    @Volatile
    private var constructorRef: Constructor<PushStationDto>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("PushStationDto").append(')') }

    override fun fromJson(reader: JsonReader): PushStationDto {
        var clientId: String? = null
        var id: Int? = null
        var code: String? = null
        var name: String? = null
        var notes: String? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var lastVisitDate: String? = null
        var altitude: Int? = null
        // Each key that is read clears one bit. For example, a body with only "id" and "latitude"
        // clears 0x02 and 0x20, so seven of the nine low bits stay set and mark those keys as
        // absent.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and the value must be skipped so the reader lands on the next
                    // key.
                    reader.skipValue()
                }
                0 -> {
                    clientId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    id = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    code = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    notes = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    latitude = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    longitude = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    lastVisitDate = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    altitude = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffe00 is -1 with bits 0 to 8 cleared. It is reached only when all nine keys
        // appeared, even if some of them held null.
        if (mask0 == 0xfffffe00.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return PushStationDto(clientId = clientId, id = id, code = code, name = name, notes = notes,
                    latitude = latitude, longitude = longitude, lastVisitDate = lastVisitDate, altitude =
                    altitude)
        }
        // When any key is missing, the Kotlin default-argument constructor is looked up by
        // reflection once and then cached. Its extra Int parameter takes the mask, so each absent
        // key's parameter receives the default declared in PushStationDto, and the last slot is
        // the marker.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<PushStationDto> = this.constructorRef ?:
            PushStationDto::class.java.getDeclaredConstructor(String::class.java,
                Int::class.javaObjectType, String::class.java, String::class.java, String::class.java,
                Double::class.javaObjectType, Double::class.javaObjectType, String::class.java,
                Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
        // The arguments must follow the same order as the parameter types listed in
        // getDeclaredConstructor, ending with mask0 and the null marker.
        return localConstructor.newInstance(clientId, id, code, name, notes, latitude, longitude, lastVisitDate,
                altitude, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: PushStationDto?) {
        // A null value throws instead of writing a JSON null, so callers with nullable values must
        // wrap the adapter.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("client_id")
        nullableStringAdapter.toJson(writer, value_.clientId)
        writer.name("id")
        nullableIntAdapter.toJson(writer, value_.id)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("notes")
        nullableStringAdapter.toJson(writer, value_.notes)
        writer.name("latitude")
        nullableDoubleAdapter.toJson(writer, value_.latitude)
        writer.name("longitude")
        nullableDoubleAdapter.toJson(writer, value_.longitude)
        writer.name("last_visit_date")
        nullableStringAdapter.toJson(writer, value_.lastVisitDate)
        writer.name("altitude")
        nullableIntAdapter.toJson(writer, value_.altitude)
        writer.endObject()
    }
}
