/*
 * Converts between JSON objects and PhotoDto with Moshi, mapping the snake_case keys taken_at and
 * original_url to their properties. fromJson reads the keys in any order into local variables and
 * records in a bit mask which defaulted parameters it saw. It then builds the object with the
 * plain constructor when all were seen, or otherwise with a cached reflective constructor that
 * fills in the defaults. toJson always writes the five keys in a fixed order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhotoDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PhotoDto>() {
    /**
     * The position of each name in this list is the value selectName returns, so this order must
     * match the branches of the when in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id",
        "caption",
        "taken_at",
        "url",
        "original_url")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "caption")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "takenAt")

    @Volatile
    private var constructorRef: Constructor<PhotoDto>? = null

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("PhotoDto").append(')')
    }

    override fun fromJson(reader: JsonReader): PhotoDto {
        var id: Int? = null
        var caption: String? = null
        var takenAt: String? = null
        var url: String? = null
        var originalUrl: String? = null
        // A set bit tells the defaults constructor to use that parameter's default. Bits 1 to 4
        // stand for caption, takenAt, url and originalUrl; id has no bit because it has no default
        // and must be present.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped, and a repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for id, caption, url or original_url throws unexpectedNull; only
                    // taken_at accepts null, and a null there still clears its bit.
                    id = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    caption = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("caption", "caption", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    takenAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    url = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("url", "url", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    originalUrl = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("originalUrl", "original_url", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // mask0 equals 0xffffffe1 only when bits 1 to 4 are all cleared, so every key was read and
        // the !! cannot fail. For example, id, caption and url alone leave 0xfffffff5 and take the
        // reflective path, where the still-set bits 2 and 4 make takenAt and originalUrl take
        // their defaults.
        if (mask0 == 0xffffffe1.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return PhotoDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                caption = caption!!,
                takenAt = takenAt,
                url = url!!,
                originalUrl = originalUrl!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<PhotoDto> = this.constructorRef ?: PhotoDto::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask tells the constructor which of the null arguments to replace with defaults,
            // and the trailing null fills the marker parameter; a missing id still throws
            // missingProperty.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                caption, takenAt, url, originalUrl, mask0,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PhotoDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("caption")
        stringAdapter.toJson(writer, value_.caption)
        writer.name("taken_at")
        nullableStringAdapter.toJson(writer, value_.takenAt)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("original_url")
        stringAdapter.toJson(writer, value_.originalUrl)
        writer.endObject()
    }
}
