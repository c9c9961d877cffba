/*
 * Reads and writes a ProjectsResponse as a JSON object with the keys "ok", "projects" and "error",
 * passing each value to a Moshi adapter fetched once in the constructor. fromJson accepts the keys
 * in any order and records which ones appeared in a bitmask. It then builds the result either
 * directly or through a cached reflective constructor that takes the mask. toJson always writes
 * the three keys in a fixed order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "DEPRECATION")
public class ProjectsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ProjectsResponse>() {
    /**
     * The position of each name here is the selectName index that fromJson handles: 0 is ok, 1 is
     * projects, 2 is error.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "projects", "error")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "ok")

    private val listOfProjectDtoAdapter: JsonAdapter<List<ProjectDto>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ProjectDto::class.java),
        emptySet(), "projects")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "error")

    @Volatile
    private var constructorRef: Constructor<ProjectsResponse>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("ProjectsResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): ProjectsResponse {
        var ok: Boolean? = false
        var projects: List<ProjectDto>? = null
        var error: String? = null
        // All bits start set, and each key that is read clears its own bit. For example,
        // {"ok":true,"projects":[]} leaves 0xfffffffc, so bit 2 still marks error as absent.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for ok or projects throws an exception that names the key; only
                    // error accepts null.
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    projects = listOfProjectDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("projects",
                            "projects", reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
            }
        }
        reader.endObject()
        // This matches only when bits 0 to 2 are all cleared, meaning all three keys were present.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return ProjectsResponse(ok!!, projects as List<ProjectDto>, error)
        }
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<ProjectsResponse> = this.constructorRef
                ?: ProjectsResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                List::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // In Kotlin's default-argument constructor, each set bit in mask0 makes that parameter
        // take its declared default, and the final null fills the marker slot.
        return localConstructor.newInstance(ok, projects, error, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: ProjectsResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("projects")
        listOfProjectDtoAdapter.toJson(writer, value_.projects)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
