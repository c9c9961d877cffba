/*
 * Reads and writes AppReleaseDto by streaming over Moshi's JsonReader and JsonWriter. fromJson
 * walks the object once, filling locals and clearing one bit of mask0 for each defaulted field it
 * sees. The final mask chooses between the plain constructor and the Kotlin defaults constructor.
 * The defaults constructor is found by reflection and cached in constructorRef. toJson always
 * writes all five keys.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppReleaseDtoJsonAdapter(moshi: Moshi) : JsonAdapter<AppReleaseDto>() {
  /**
   * selectName returns indexes in this order, and the when branches below depend on it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "version_name", "version_code",
      "notes", "download_url")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
      "versionName")

  @Volatile
  private var constructorRef: Constructor<AppReleaseDto>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("AppReleaseDto").append(')')
  }

  override fun fromJson(reader: JsonReader): AppReleaseDto {
      var id: Int? = null
      var versionName: String? = null
      var versionCode: Int? = 0
      var notes: String? = null
      var downloadUrl: String? = null
      // Bit n stands for the n-th constructor parameter, and a set bit means "use the default". id
      // (bit 0) is never cleared here.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              -1 -> {
                  // Unknown keys are skipped, so extra server fields do not make parsing fail.
                  reader.skipName()
                  reader.skipValue()
              }
              // An explicit null for a non-null field throws instead of falling back to its
              // default. A missing id throws later, after the whole object has been read.
              0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
              1 -> {
                  versionName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionName",
                      "version_name", reader)
                  mask0 = mask0 and 0xfffffffd.toInt()
              }
              2 -> {
                  versionCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionCode",
                      "version_code", reader)
                  mask0 = mask0 and 0xfffffffb.toInt()
              }
              3 -> {
                  notes = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notes", "notes",
                      reader)
                  mask0 = mask0 and 0xfffffff7.toInt()
              }
              4 -> {
                  downloadUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("downloadUrl",
                      "download_url", reader)
                  mask0 = mask0 and 0xffffffef.toInt()
              }
              else -> Unit
          }
      }
      reader.endObject()
      // 0xffffffe1 means bits 1 to 4 are all cleared, so every defaulted field arrived. If notes
      // were missing, mask0 would be 0xffffffe9, and the defaults path would fill notes with "".
      if (mask0 == 0xffffffe1.toInt()) {
          // Non-null value for all non-null, non-default constructor parameters and fields
          return AppReleaseDto(
              id = id ?: throw Util.missingProperty("id", "id", reader),
              versionName = versionName!!,
              versionCode = versionCode!!,
              notes = notes!!,
              downloadUrl = downloadUrl!!
          )
      } else {
          // Reflectively invoke the synthetic defaults constructor when defaults used
          val localConstructor = this.constructorRef ?: AppReleaseDto::class.java.getDeclaredConstructor(
              Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, String::class.java,
              String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
              it }
          // The trailing mask0 and null marker are the extra parameters of the defaults
          // constructor. Every parameter whose bit is still set gets its declared default instead
          // of the local passed here.
          return localConstructor.newInstance(
              id ?: throw Util.missingProperty("id", "id", reader),
              versionName,
              versionCode,
              notes,
              downloadUrl,
              mask0,
              null
          )
      }
  }

  override fun toJson(writer: JsonWriter, value: AppReleaseDto?) {
      if (value == null) {
          // Nullable values must go through a nullSafe() wrapper.
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("id")
      intAdapter.toJson(writer, value.id)
      writer.name("version_name")
      stringAdapter.toJson(writer, value.versionName)
      writer.name("version_code")
      intAdapter.toJson(writer, value.versionCode)
      writer.name("notes")
      stringAdapter.toJson(writer, value.notes)
      writer.name("download_url")
      stringAdapter.toJson(writer, value.downloadUrl)
      writer.endObject()
  }
}
