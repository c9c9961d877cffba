/*
 * Copies a picked image into app storage and records it for a later upload. Bytes are read first,
 * so a missing, unreadable or empty source fails before any file or database row is created. Next
 * come the saved copy, a placeholder photo row and an outbox entry whose JSON carries that row's
 * ID and the file's absolute path. Last, the station's sync status is set to "dirty".
 */
package hr.valvidor.dalcamtrap.field.data

import android.content.Context
import android.net.Uri
import com.squareup.moshi.Moshi
import hr.valvidor.dalcamtrap.field.data.api.PendingPhotoDto
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.OutboxEntity
import hr.valvidor.dalcamtrap.field.data.local.PhotoEntity
import java.io.File

class FieldRepository(
    private val context: Context,
    private val db: AppDatabase,
    private val moshi: Moshi,
) {

    /**
     * Lokalno „staging” fotografije: kopira bajtove s URI-ja u interni spremnik
     * (`pending_photos/`), otkrije MIME, odbije HEIC, napravi red u Room-u s negativnim ID-em,
     * stavi stavku u outbox i označi stanicu kao „dirty”.
     */
    private suspend fun stagePhotoLocally(stationId: Int, uri: Uri, caption: String?) {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri)?.lowercase().orEmpty()

        // Only "file" URIs are read straight from disk. Other schemes go through the content
        // resolver, and if it returns no stream the bytes become null.
        val bytes: ByteArray? = when (uri.scheme?.lowercase()) {
            "file" -> {
                val path = uri.path ?: error("Neispravan file URI.")
                val src = File(path).takeIf { it.isFile }
                src?.readBytes() ?: error("Lokalna slika nestala prije spremanja.")
            }
            else -> resolver.openInputStream(uri)?.use { it.readBytes() }
        }
        checkNotNull(bytes) { "Ne mogu pročitati sliku (URI više nije dostupan)." }
        require(bytes.isNotEmpty()) { "Prazna slika." }

        // The MIME type is matched by substring. For example, "image/png" gives ".png", while an
        // empty or unrecognised type falls back to ".jpg".
        val ext = when {
            mime.contains("png") -> ".png"
            mime.contains("webp") -> ".webp"
            mime.contains("gif") -> ".gif"
            mime.contains("heic") || mime.contains("heif") -> ".heic"
            else -> ".jpg"
        }
        if (ext == ".heic") {
            error("HEIC nije podržan — spremi/slikaj kao JPEG ili odaberi JPG/PNG.")
        }

        val dir = File(context.filesDir, "pending_photos").apply { mkdirs() }
        // The file name is made unique only by the current millisecond.
        val out = File(dir, "p_${System.currentTimeMillis()}$ext")
        out.writeBytes(bytes)

        // Lokalni ID-evi su negativni i uvijek manji od najmanjeg postojećeg.
        val localPhotoId = (db.photos().minId() - 1).coerceAtMost(-1)
        // The medium and original URLs both point to the local copy, and the thumbnail stays null.
        val localUri = Uri.fromFile(out).toString()
        db.photos().upsertAll(
            listOf(
                PhotoEntity(
                    id = localPhotoId,
                    stationId = stationId,
                    caption = caption,
                    thumbnailUrl = null,
                    mediumUrl = localUri,
                    originalUrl = localUri,
                ),
            ),
        )
        val payload = moshi.adapter(PendingPhotoDto::class.java).toJson(
            PendingPhotoDto(
                stationId = stationId,
                localPhotoId = localPhotoId,
                localFilePath = out.absolutePath,
                caption = caption,
                mimeType = mime.ifBlank { "image/jpeg" },
            ),
        )
        db.outbox().insert(OutboxEntity(kind = "photo", payloadJson = payload))
        db.stations().setSyncStatus(stationId, "dirty")
    }

}
