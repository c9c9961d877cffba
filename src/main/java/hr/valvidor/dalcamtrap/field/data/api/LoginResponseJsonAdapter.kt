/*
 * Converts LoginResponse to and from JSON with Moshi, where every property has a default. fromJson
 * reads the known keys, skips the rest and tracks which keys were seen in a four-bit mask. Only
 * when all four were present does it call the constructor directly. Otherwise it passes the mask
 * to the defaults-aware constructor, which is found by reflection once and cached, so that the
 * defaults come from LoginResponse itself.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "unused", "ClassName", "REDUNDANT_PROJECTION")
class LoginResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LoginResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "token", "error",
      "projects")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "token")

  private val listOfProjectDtoAdapter: JsonAdapter<List<ProjectDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ProjectDto::class.java),
      emptySet(), "projects")

  @Volatile
  private var constructorRef: Constructor<LoginResponse>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("LoginResponse").append(')') }

  override fun fromJson(reader: JsonReader): LoginResponse {
    // Starts as false rather than null, so ok is never null when it reaches either constructor
    // call, even if the key is absent.
    var ok: Boolean? = false
    var token: String? = null
    var error: String? = null
    var projects: List<ProjectDto>? = null
    // Bits 0 to 3 stand for ok, token, error and projects, and each is cleared when its key is
    // read.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          ok = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          token = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          error = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // projects may be left out, in which case it gets its default, but an explicit JSON null
          // is rejected here.
          projects = this.listOfProjectDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("projects", "projects", reader)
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
    // Equals 0xfffffff0 only when all four keys were read, and that guarantees the non-null casts
    // below hold. For example, {"ok":true,"token":"t"} clears bits 0 and 1, giving 0xfffffffc, so
    // the reflective path runs with error set to null and projects set to an empty list.
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return LoginResponse(
          ok = ok as Boolean,
          token = token,
          error = error,
          projects = projects as List<ProjectDto>
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor to avoid re-specifying property defaults here
      @Suppress("UNCHECKED_CAST")
      var localConstructor = this.constructorRef
      if (localConstructor == null) {
        // These parameter types must mirror LoginResponse's properties in order, followed by the
        // mask int and the marker. Changing a property's type or position requires changing this
        // list.
        localConstructor = LoginResponse::class.java.getDeclaredConstructor(java.lang.Boolean.TYPE,
            String::class.java, String::class.java, List::class.java, Integer.TYPE,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // projects may still be null at this point, and the set bit 3 makes the constructor
      // substitute its default empty list.
      return localConstructor.newInstance(ok,
          token, error, projects,
          mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value: LoginResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    this.booleanAdapter.toJson(writer, value.ok)
    writer.name("token")
    this.nullableStringAdapter.toJson(writer, value.token)
    writer.name("error")
    this.nullableStringAdapter.toJson(writer, value.error)
    writer.name("projects")
    // An empty projects list is written as [].
    this.listOfProjectDtoAdapter.toJson(writer, value.projects)
    writer.endObject()
  }
}
