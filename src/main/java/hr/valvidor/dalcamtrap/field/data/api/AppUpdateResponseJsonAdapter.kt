/*
 * Parses and writes AppUpdateResponse with the same mask scheme as the release adapter. Each of
 * the four keys clears its bit when present, and only a fully present object uses the direct
 * constructor. The nested latest object goes to Moshi's AppReleaseDto adapter, so its own rules
 * apply inside, including the required id and the defaults.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "RedundantExplicitType", "LocalVariableName",
    "REDUNDANT_PROJECTION", "DEPRECATION")
class AppUpdateResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AppUpdateResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "update_available", "latest", "error")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java, emptySet(),
      "ok")

  /**
   * This adapter is nullable, so "latest": null is accepted rather than rejected.
   */
  private val nullableAppReleaseDtoAdapter: JsonAdapter<AppReleaseDto?> =
      moshi.adapter<AppReleaseDto?>(AppReleaseDto::class.java, emptySet(), "latest")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "error")

  @Volatile
  private var constructorRef: Constructor<AppUpdateResponse>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AppUpdateResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): AppUpdateResponse {
      // These starting values are ignored when the key is absent, because the defaults constructor
      // then uses the declared defaults.
      var ok: Boolean? = false
      var updateAvailable: Boolean? = false
      var latest: AppReleaseDto? = null
      var error: String? = null
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              -1 -> {
                  reader.skipName()
                  reader.skipValue()
              }
              0 -> {
                  // A JSON null for ok or update_available throws; only an absent key falls back
                  // to false.
                  ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                  mask0 = mask0 and 0xfffffffe.toInt()
              }
              1 -> {
                  updateAvailable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updateAvailable",
                      "update_available", reader)
                  mask0 = mask0 and 0xfffffffd.toInt()
              }
              2 -> {
                  // An explicit null still clears bit 2. It yields null either way, since null is
                  // also the default.
                  latest = nullableAppReleaseDtoAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffffb.toInt()
              }
              3 -> {
                  error = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffff7.toInt()
              }
              else -> Unit
          }
      }
      reader.endObject()
      // 0xfffffff0 has bits 0 to 3 cleared. For {"ok": true} alone, mask0 is 0xfffffffe, so the
      // defaults constructor fills updateAvailable = false, latest = null and error = null.
      if (mask0 == 0xfffffff0.toInt()) {
          // Non-null value for all non-null, non-default constructor parameters and fields
          return AppUpdateResponse(
              ok = ok!!,
              updateAvailable = updateAvailable!!,
              latest = latest,
              error = error
          )
      } else {
          // Reflectively invoke the synthetic defaults constructor when defaults used
          val localConstructor = this.constructorRef ?: AppUpdateResponse::class.java.getDeclaredConstructor(
              Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, AppReleaseDto::class.java,
              String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
                  it }
          // The constructor is looked up once and kept in the @Volatile constructorRef for later
          // calls.
          return localConstructor.newInstance(ok, updateAvailable, latest, error, mask0, null)
      }
  }

  override fun toJson(writer: JsonWriter, value: AppUpdateResponse?) {
      if (value == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("ok")
      booleanAdapter.toJson(writer, value.ok)
      writer.name("update_available")
      booleanAdapter.toJson(writer, value.updateAvailable)
      writer.name("latest")
      // With Moshi's default writer setting, a null latest or error is left out rather than
      // written as null.
      nullableAppReleaseDtoAdapter.toJson(writer, value.latest)
      writer.name("error")
      nullableStringAdapter.toJson(writer, value.error)
      writer.endObject()
  }
}
