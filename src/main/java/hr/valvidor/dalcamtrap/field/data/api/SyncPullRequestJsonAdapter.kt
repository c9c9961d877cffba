/*
 * Converts SyncPullRequest to and from JSON under snake_case keys. Reading collects each field in
 * a local variable. If recent_visits was present, it builds the object with the plain constructor.
 * Otherwise it uses a cached reflective constructor that receives a bit mask, so Kotlin applies
 * the default of 3. A missing project_id or station_ids throws, and so does an explicit null for
 * any key. Writing always emits all three keys.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncPullRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SyncPullRequest>() {
    /**
     * The order of the keys here fixes the indices 0, 1 and 2 that selectName returns in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("project_id", "station_ids",
            "recent_visits")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "projectId")

    private val listOfIntAdapter: JsonAdapter<List<Int>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
            emptySet(), "stationIds")

    /**
     * Reflective default-argument constructor, looked up by the first read that lacks
     * recent_visits and reused after that.
     */
    @Volatile
    private var constructorRef: Constructor<SyncPullRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(" + "SyncPullRequest" + ")"

    override fun fromJson(reader: JsonReader): SyncPullRequest {
        var projectId: Int? = null
        var stationIds: List<Int>? = null
        // Zero is only a placeholder passed when the key is missing, and the mask then tells the
        // constructor to use the default of 3.
        var recentVisits: Int? = 0
        // All bits start set, and bit 0x4 is cleared once recent_visits is read, so a set bit
        // means the default is used.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped along with their values rather than failing the
                    // read.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> projectId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("projectId",
                        "project_id", reader)
                1 -> stationIds = listOfIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stationIds",
                        "station_ids", reader)
                2 -> {
                    recentVisits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recentVisits",
                            "recent_visits", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
            }
        }
        reader.endObject()
        // This matches only when recent_visits was read. For example,
        // {"project_id":1,"station_ids":[2]} leaves mask0 at -1, so the reflective branch runs.
        if (mask0 == 0x00000004.inv()) {
            return SyncPullRequest(
                projectId = projectId ?: throw Util.missingProperty("projectId", "project_id",
                        reader),
                stationIds = stationIds ?: throw Util.missingProperty("stationIds", "station_ids",
                        reader),
                recentVisits = recentVisits!!
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            if (localConstructor == null) {
                localConstructor = SyncPullRequest::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                        List::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            return localConstructor.newInstance(
                projectId ?: throw Util.missingProperty("projectId", "project_id", reader),
                stationIds ?: throw Util.missingProperty("stationIds", "station_ids", reader),
                recentVisits,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: SyncPullRequest?) {
        if (value == null) {
            // A null value throws, so the adapter must be wrapped with nullSafe to write null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("project_id")
        intAdapter.toJson(writer, value.projectId)
        writer.name("station_ids")
        listOfIntAdapter.toJson(writer, value.stationIds)
        writer.name("recent_visits")
        intAdapter.toJson(writer, value.recentVisits)
        writer.endObject()
    }
}
