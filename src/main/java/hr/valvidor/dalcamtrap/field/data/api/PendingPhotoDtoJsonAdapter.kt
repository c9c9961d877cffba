/*
 * Converts PendingPhotoDto to and from a JSON object with snake_case keys. fromJson keeps each
 * value in a nullable local and tracks only the two defaulted fields, caption and mime, in a bit
 * mask. It checks the three required fields when it builds the result. When both defaulted fields
 * were read, the plain constructor runs; otherwise a cached reflective call to the defaults
 * constructor lets the class supply "" or "image/jpeg". toJson always writes all five keys.
 */
package hr.valvidor.dalcamtrap.field.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PendingPhotoDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PendingPhotoDto>() {
  /**
   * selectName returns positions 0–4 from this list, which pick the when branches in fromJson, so
   * any reordering here must be matched there.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("station_id", "local_photo_id", "file_path", "caption", "mime")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "stationId")

  /**
   * Shared by file_path, caption and mime; none of them accepts null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "filePath")

  @Volatile
  private var constructorRef: Constructor<PendingPhotoDto>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("PendingPhotoDto").append(')') }

  override fun fromJson(reader: JsonReader): PendingPhotoDto {
      var stationId: Int? = null
      var localPhotoId: Int? = null
      var filePath: String? = null
      var caption: String? = null
      var mime: String? = null
      // Only bit 3 (caption) and bit 4 (mime) are ever cleared; required fields are checked for
      // null instead of through the mask.
      var mask0 = -1
      reader.beginObject()
      // If a key repeats, the later value overwrites the earlier one.
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          0 -> {
            // An explicit JSON null throws here, while a missing key throws later through
            // missingProperty.
            stationId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stationId",
                "station_id", reader)
          }
          1 -> {
            localPhotoId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localPhotoId",
                "local_photo_id", reader)
          }
          2 -> {
            filePath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filePath",
                "file_path", reader)
          }
          3 -> {
            // A null caption throws instead of falling back to the empty default.
            caption = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("caption",
                "caption", reader)
            mask0 = mask0 and 0x0008.inv()
          }
          4 -> {
            mime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mime", "mime",
                reader)
            mask0 = mask0 and 0x0010.inv()
          }
          -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            reader.skipValue()
          }
        }
      }
      reader.endObject()
      // 0xffffffe7 is -1 with 0x08 and 0x10 cleared, so both optional keys were present. With
      // caption given but no mime, the mask is 0xfffffff7, so the reflective branch runs and mime
      // becomes "image/jpeg".
      if (mask0 == 0xffffffe7.toInt()) {
        // All parameters with defaults are set, invoke the constructor directly
        return PendingPhotoDto(
            stationId = stationId ?: throw Util.missingProperty("stationId", "station_id",
                reader),
            localPhotoId = localPhotoId ?: throw Util.missingProperty("localPhotoId",
                "local_photo_id", reader),
            filePath = filePath ?: throw Util.missingProperty("filePath", "file_path", reader),
            caption = caption!!,
            mime = mime!!
        )
      } else {
        // Reflectively invoke the synthetic defaults constructor
        @Suppress("UNCHECKED_CAST") 
        var localConstructor = this.constructorRef
        if (localConstructor == null) {
          // The parameters are the five properties in declaration order, then the Int mask, then
          // the marker type; the trailing null in newInstance fills the marker slot.
          localConstructor = PendingPhotoDto::class.java.getDeclaredConstructor(
              Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              String::class.java,
              String::class.java,
              String::class.java,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER
          )
          this.constructorRef = localConstructor
        }
        // caption or mime may still be null here; their set mask bits make the constructor use the
        // defaults instead.
        return localConstructor.newInstance(
            stationId ?: throw Util.missingProperty("stationId", "station_id", reader),
            localPhotoId ?: throw Util.missingProperty("localPhotoId", "local_photo_id", reader),
            filePath ?: throw Util.missingProperty("filePath", "file_path", reader),
            caption,
            mime,
            mask0,
            null
        ) as PendingPhotoDto
      }
  }

  override fun toJson(writer: JsonWriter, value_: PendingPhotoDto?) {
      if (value_ == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      // Defaulted fields are written too, even when they hold their default values.
      writer.beginObject()
      writer.name("station_id")
      intAdapter.toJson(writer, value_.stationId)
      writer.name("local_photo_id")
      intAdapter.toJson(writer, value_.localPhotoId)
      writer.name("file_path")
      stringAdapter.toJson(writer, value_.filePath)
      writer.name("caption")
      stringAdapter.toJson(writer, value_.caption)
      writer.name("mime")
      stringAdapter.toJson(writer, value_.mime)
      writer.endObject()
  }
}
