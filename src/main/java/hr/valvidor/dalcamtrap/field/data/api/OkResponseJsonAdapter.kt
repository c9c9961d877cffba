/*
 * Reads and writes OkResponse as a JSON object with the keys "ok" and "error". fromJson notes in a
 * bit mask which keys appeared. If both did, it calls the plain constructor. Otherwise it
 * reflectively calls the defaults constructor, so the class fills in any absent values itself;
 * that constructor is looked up once and kept in constructorRef.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OkResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<OkResponse>() {
  /**
   * selectName returns 0 for "ok" and 1 for "error", which are the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "error")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "ok")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "error")

  /**
   * Filled on first reflective use; two concurrent first calls may both do the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<OkResponse>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("OkResponse").append(')') }

  override fun fromJson(reader: JsonReader): OkResponse {
      // Any placeholder works here: when "ok" is absent, its set mask bit makes the constructor
      // ignore this value.
      var ok: Boolean? = false
      var error: String? = null
      // All bits start set; bit 0 is cleared when "ok" is read and bit 1 when "error" is read.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          0 -> {
            // An explicit JSON null for "ok" throws rather than counting as absent.
            ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
            mask0 = mask0 and 0x0001.inv()
          }
          1 -> {
            error = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x0002.inv()
          }
          -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            reader.skipValue()
          }
        }
      }
      reader.endObject()
      // 0xfffffffc is -1 with bits 0 and 1 cleared, so both keys were present. For {"ok":true} the
      // mask is 0xfffffffe, so the reflective branch runs with bit 1 still set, and error gets its
      // default.
      if (mask0 == 0xfffffffc.toInt()) {
        // All parameters with defaults are set, invoke the constructor directly
        return OkResponse(
            ok!!,
            error
        )
      } else {
        // Reflectively invoke the synthetic defaults constructor
        @Suppress("UNCHECKED_CAST") 
        var localConstructor = this.constructorRef
        if (localConstructor == null) {
          localConstructor = OkResponse::class.java.getDeclaredConstructor(
              Boolean::class.javaPrimitiveType,
              String::class.java,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER
          )
          this.constructorRef = localConstructor
        }
        return localConstructor.newInstance(
            ok,
            error,
            mask0,
            null
        ) as OkResponse
      }
  }

  override fun toJson(writer: JsonWriter, value_: OkResponse?) {
      if (value_ == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("ok")
      booleanAdapter.toJson(writer, value_.ok)
      writer.name("error")
      nullableStringAdapter.toJson(writer, value_.error)
      writer.endObject()
  }
}
