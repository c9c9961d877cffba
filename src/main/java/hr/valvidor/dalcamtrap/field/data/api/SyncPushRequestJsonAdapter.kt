/*
 * Converts SyncPushRequest to and from a JSON object with the keys project_id, stations and
 * visits, handing each value to a Moshi adapter obtained once in the constructor. Reading collects
 * the three values and records in a bit mask which of stations and visits were present. It then
 * builds the object with the plain constructor, or with a cached reflective constructor that fills
 * in defaults for absent keys. Writing always emits all three keys in a fixed order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncPushRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SyncPushRequest>() {
    /**
     * Option indices 0, 1 and 2 must match the branches of the when in fromJson, so reordering
     * these names would send keys into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("project_id",
        "stations",
        "visits")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "projectId")

    private val listOfPushStationDtoAdapter: JsonAdapter<List<PushStationDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PushStationDto::class.java),
            emptySet(), "stations")

    private val listOfPushVisitDtoAdapter: JsonAdapter<List<PushVisitDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PushVisitDto::class.java),
            emptySet(), "visits")

    /**
     * Filled on the first read that lacks a key. It is volatile so other threads see the stored
     * reference, and a race between threads only repeats the reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<SyncPushRequest>? = null

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("SyncPushRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): SyncPushRequest {
        var projectId: Int? = null
        var stations: List<PushStationDto>? = null
        var visits: List<PushVisitDto>? = null
        // Starts with every bit set. Bit 1 is cleared when stations is read and bit 2 when visits
        // is read. projectId has no bit because it must always be present.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed and ignored, so extra server fields never fail
                    // parsing.
                    reader.skipName(); reader.skipValue()
                }
                // An explicit JSON null for any key throws unexpectedNull instead of falling back
                // to a default.
                0 -> projectId = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("projectId", "project_id", reader)
                1 -> {
                    stations = listOfPushStationDtoAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("stations", "stations", reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    visits = listOfPushVisitDtoAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("visits", "visits", reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                else -> {}
            }
        }
        reader.endObject()

        // When both lists were read, -1 with bits 1 and 2 cleared equals 0xFFFFFFF9, so the plain
        // constructor runs and the !! assertions cannot fail.
        if (mask0 == 0xFFFFFFF9.toInt()) {
            return SyncPushRequest(
                projectId = (projectId ?: throw Util.missingProperty("projectId", "project_id", reader)),
                stations = stations!!,
                visits = visits!!
            )
        }

        // Otherwise the constructor that also takes the mask and a marker is used, and each set
        // bit makes it substitute that parameter's default. Example: if only stations was read,
        // the mask is 0xFFFFFFFD, so bit 2 is still set and visits gets its default.
        val localConstructor: Constructor<SyncPushRequest> = constructorRef ?:
        SyncPushRequest::class.java.getDeclaredConstructor(Int::class.java, List::class.java,
            List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { constructorRef = it }
        return localConstructor.newInstance(
            projectId ?: throw Util.missingProperty("projectId", "project_id", reader),
            stations, visits, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: SyncPushRequest?) {
        // A null top-level value is rejected here rather than written as JSON null.
        if (value_ == null) throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("project_id")
        intAdapter.toJson(writer, value_.projectId)
        writer.name("stations")
        listOfPushStationDtoAdapter.toJson(writer, value_.stations)
        writer.name("visits")
        listOfPushVisitDtoAdapter.toJson(writer, value_.visits)
        writer.endObject()
    }
}
