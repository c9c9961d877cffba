/*
 * Converts IdMapDto to and from JSON with Moshi. fromJson walks the object once, matches each key
 * against the option table, hands each value to a per-type adapter and then builds the object. A
 * bit mask records which of the defaulted properties actually appeared. That mask decides whether
 * the plain constructor can be called, or whether the defaults-aware constructor must be found by
 * reflection and cached in constructorRef for later calls. toJson always writes all four keys in a
 * fixed order.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "unused", "ClassName", "REDUNDANT_PROJECTION")
class IdMapDtoJsonAdapter(moshi: Moshi) : JsonAdapter<IdMapDto>() {
  /**
   * The positions 0 to 3 here are the values selectName returns, so this order must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "client_id",
      "trap_station_id",
      "code")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "clientId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "trapStationId")

  /**
   * Filled on first use. If two calls race on the first lookup, each repeats the same lookup and
   * stores an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<IdMapDto>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("IdMapDto").append(')') }

  override fun fromJson(reader: JsonReader): IdMapDto {
    var id: Int? = null
    var clientId: String? = null
    var trapStationId: Int? = null
    var code: String? = null
    // Starts with every bit set, and bits 1 to 3 are cleared as client_id, trap_station_id and
    // code are read. Any bit still set tells the defaults constructor to use that property's
    // default. Bit 0 is never cleared because id has no default.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for id fails immediately. If a key appears twice, its last value
          // wins.
          id = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          clientId = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          trapStationId = this.nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          code = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equals 0xfffffff1 only when bits 1, 2 and 3 are all cleared, meaning all three optional keys
    // appeared, even if their values were null. For example, an object with only id and code
    // clears just bit 3, giving 0xfffffff7, so the reflective branch runs.
    if (mask0 == 0xfffffff1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return IdMapDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        clientId = clientId,
        trapStationId = trapStationId,
        code = code
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor to avoid re-specifying property defaults here
      @Suppress("UNCHECKED_CAST")
      var localConstructor = this.constructorRef
      if (localConstructor == null) {
        localConstructor = IdMapDto::class.java.getDeclaredConstructor(Integer.TYPE,
            String::class.java, Integer::class.javaObjectType, String::class.java, Integer.TYPE,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // An absent id is reported here, only after the whole object has been consumed.
      return localConstructor.newInstance(id ?: throw Util.missingProperty("id", "id", reader),
          clientId, trapStationId, code, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value: IdMapDto?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    this.intAdapter.toJson(writer, value.id)
    // The three nullable values are written even when null. Whether a null key actually appears in
    // the output depends on the writer's serializeNulls setting.
    writer.name("client_id")
    this.nullableStringAdapter.toJson(writer, value.clientId)
    writer.name("trap_station_id")
    this.nullableIntAdapter.toJson(writer, value.trapStationId)
    writer.name("code")
    this.nullableStringAdapter.toJson(writer, value.code)
    writer.endObject()
  }
}
