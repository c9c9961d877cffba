/*
 * Converts between JSON objects and PhotoUploadResponse, handing the nested photo object to the
 * PhotoDto adapter obtained from Moshi. fromJson collects ok, photo and error in any order and
 * records in a bit mask which of the three defaulted parameters appeared. It builds the result
 * directly when all three appeared, or otherwise through a cached reflective defaults constructor.
 * toJson always writes the three keys in this order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhotoUploadResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PhotoUploadResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "photo", "error")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "ok")

    private val nullablePhotoDtoAdapter: JsonAdapter<PhotoDto?> =
        moshi.adapter(PhotoDto::class.java, emptySet(), "photo")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "error")

    @Volatile
    private var constructorRef: Constructor<PhotoUploadResponse>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("PhotoUploadResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): PhotoUploadResponse {
        // ok starts as false rather than null. When the key is absent, this value is passed
        // reflectively, but its bit stays set, so the constructor's default is used instead.
        var ok: Boolean? = false
        var photo: PhotoDto? = null
        var error: String? = null
        // Bits 0, 1 and 2 stand for ok, photo and error; a set bit tells the defaults constructor
        // to use that parameter's default.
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
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok",
                        reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // An explicit JSON null for photo or error is stored and clears its bit, so
                    // the result holds null rather than the default. A null ok throws instead.
                    photo = nullablePhotoDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // All three bits are cleared only when mask0 is 0xfffffff8. For example, an object with
        // only ok leaves 0xfffffffe, so the reflective constructor runs with photo and error
        // defaulted.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return PhotoUploadResponse(
                ok = ok!!,
                photo = photo,
                error = error
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<PhotoUploadResponse> = this.constructorRef ?: PhotoUploadResponse::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType,
                PhotoDto::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                ok, photo, error, mask0,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PhotoUploadResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("photo")
        nullablePhotoDtoAdapter.toJson(writer, value_.photo)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
