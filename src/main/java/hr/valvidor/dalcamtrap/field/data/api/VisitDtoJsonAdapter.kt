/*
 * Converts VisitDto to and from a JSON object whose two nullable strings use snake_case keys.
 * fromJson gathers fields into locals while a bit mask records which defaulted properties
 * appeared. It then builds the object through the primary constructor when all appeared, or
 * otherwise through the reflected default-argument constructor, which fills in the rest. toJson
 * writes every property in a fixed order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VisitDtoJsonAdapter(moshi: Moshi) : JsonAdapter<VisitDto>() {

  /**
   * selectName returns the index in this list, so the when branches 0 to 4 must keep the same
   * order.
   */
  private val options = JsonReader.Options.of("id", "notes", "owner", "interval_end", "uploaded_at")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "notes")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "intervalEnd")

  /**
   * The reflected default-argument constructor is looked up on the first partial object and reused
   * afterwards.
   */
  @Volatile
  private var constructorRef: Constructor<VisitDto>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("VisitDto").append(')')
    }

  override fun fromJson(reader: JsonReader): VisitDto {
    var _id: Int? = null
    var _notes: String? = null
    var _owner: String? = null
    var _intervalEnd: String? = null
    var _uploadedAt: String? = null
    // All bits start set. Each defaulted property that is present clears its own bit (notes bit 1,
    // owner bit 2, interval_end bit 3, uploaded_at bit 4), and bits still set tell the
    // default-argument constructor which defaults to apply.
    var _mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for id, notes or owner throws rather than falling back to a default.
          _id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          _notes = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notes", "notes",
              reader)
          _mask0 = _mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          _owner = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("owner", "owner",
              reader)
          _mask0 = _mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // An explicit JSON null is kept and still clears the bit, so null is passed instead of
          // the default.
          _intervalEnd = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          _uploadedAt = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0xffffffef.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffffe1 means bits 1 to 4 are all clear. For example, only id and notes present gives
    // 0xfffffffd, so owner becomes empty and both later strings null.
    if (_mask0 == 0xffffffe1.toInt()) {
      return VisitDto(
        id = _id ?: throw Util.missingProperty("id", "id", reader),
        notes = _notes as String,
        owner = _owner as String,
        intervalEnd = _intervalEnd,
        uploadedAt = _uploadedAt
      )
    }
    val localConstructor = this.constructorRef ?: VisitDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, String::class.java, String::class.java,
        String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // id is checked here because it has no default, and the trailing null fills the marker slot.
    return localConstructor.newInstance(
        _id ?: throw Util.missingProperty("id", "id", reader),
        _notes,
        _owner,
        _intervalEnd,
        _uploadedAt,
        _mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: VisitDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("notes")
    stringAdapter.toJson(writer, value_.notes)
    writer.name("owner")
    stringAdapter.toJson(writer, value_.owner)
    writer.name("interval_end")
    nullableStringAdapter.toJson(writer, value_.intervalEnd)
    writer.name("uploaded_at")
    nullableStringAdapter.toJson(writer, value_.uploadedAt)
    writer.endObject()
  }
}
