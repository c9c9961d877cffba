/*
 * Converts between JSON objects and ProjectDto, reading the required id and name keys in any order
 * and skipping unknown ones. Neither property has a default, so there is no bit mask or reflective
 * constructor, and the plain constructor is always called. toJson writes both keys in order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ProjectDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProjectDto>() {
    /**
     * This order must match the branches of the when in fromJson: index 0 is id and index 1 is
     * name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("ProjectDto").append(')')
    }

    override fun fromJson(reader: JsonReader): ProjectDto {
        var id: Int? = null
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for id or name throws unexpectedNull, while a repeated key
                    // simply overwrites the earlier value.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                }
            }
        }
        reader.endObject()
        // An absent key throws missingProperty here, after the whole object has been consumed, so
        // an object with only id fails on name.
        return ProjectDto(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ProjectDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
